package com.zxm.netty1.netty.handler;

/**
 * Callbacks from NettyClient; both arrive on a netty or connecting thread, never the main thread.
 */
public interface NettyClientListener<T> {
    /**
     * Calls arrive off the main thread, so post to it before touching views.
     */
    void onMessageResponseClient(T msg);

    /**
     * 1 means connected; any other value means the attempt failed or the link dropped.
     */
    void onClientStatusConnectChanged(int statusCode);
}
