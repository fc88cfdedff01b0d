package com.zxm.netty1.netty;

import com.zxm.netty1.netty.handler.NettyClientListener;

import java.util.concurrent.atomic.AtomicBoolean;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * One shared TCP client holding at most one link. Each connect opens a new link (closing the
 * previous one silently). Status 1 is reported when the link becomes active; 0 once when the
 * attempt fails, the link drops or onShutDown closes it. Received bytes are
 * passed on raw, on the netty thread.
 */
public class NettyClient {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static volatile NettyClient instance;
    /**
     * volatile, so onPostCommand reads the newest link without taking the lock.
     */
    private volatile Link link;

    private NettyClient() {
    }

    public static NettyClient getInstance() {
        if (instance == null) {
            synchronized (NettyClient.class) {
                if (instance == null) {
                    instance = new NettyClient();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks the calling thread until the attempt succeeds or fails.
     */
    public void connect(String host, int port, NettyClientListener<byte[]> listener) {
        // Each link owns its event loop group, so shutting one down never affects the next.
        final Link l = new Link(listener);
        Link old;
        // The swap is made under the lock so concurrent connect and onShutDown calls each get a
        // different old link. Closing happens outside the lock.
        synchronized (this) {
            old = link;
            link = l;
        }
        if (old != null) {
            // A replaced link is closed silently; its listener gets no 0.
            old.close();
        }
        Bootstrap bootstrap = new Bootstrap()
                .group(l.group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MS)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) {
                                // A link closed or dropped before it became active must not report
                                // 1 after its 0.
                                if (!l.down.get()) {
                                    l.listener.onClientStatusConnectChanged(1);
                                }
                            }

                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) {
                                // This also fires after close() and after a failed connect. The
                                // flag inside drop() allows at most one report per link.
                                l.drop();
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                                // getBytes copies the data because the handler releases msg once
                                // this returns; the listener may keep the array.
                                l.listener.onMessageResponseClient(ByteBufUtil.getBytes(msg));
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                // Closing leads to channelInactive, which reports the drop.
                                ctx.close();
                            }
                        });
                    }
                });
        // Returns at once; the result is awaited below.
        ChannelFuture future = bootstrap.connect(host, port);
        // Set before waiting, so onShutDown or a newer connect during the wait can close this
        // channel.
        l.channel = future.channel();
        // Ignores interrupts. A refused connection or the 5 s timeout ends here with a single 0.
        if (!future.awaitUninterruptibly().isSuccess()) {
            l.drop();
        }
    }

    /**
     * Returns true once the bytes were written; false when not connected or the write failed.
     */
    public boolean onPostCommand(byte[] data) {
        // Read once. If a concurrent onShutDown closes it, the write fails and false is returned.
        Link l = link;
        Channel channel = l == null ? null : l.channel;
        if (channel == null || !channel.isActive()) {
            return false;
        }
        // The data is copied, so the caller may reuse the array. Waiting here must not run on a
        // netty event loop thread, because Netty rejects blocking on its own loop.
        return channel.writeAndFlush(Unpooled.copiedBuffer(data)).awaitUninterruptibly().isSuccess();
    }

    /**
     * Closes the current link and reports it down (0) unless that was reported already.
     * Idempotent, never blocks, and later connects still work.
     */
    public void onShutDown() {
        Link l;
        synchronized (this) {
            l = link;
            // Cleared first so onPostCommand stops using the link at once.
            link = null;
        }
        if (l != null) {
            l.drop();
        }
    }

    private static class Link {
        final NettyClientListener<byte[]> listener;
        final EventLoopGroup group = new NioEventLoopGroup(1);
        /**
         * Shared by close() and drop(); once it is true, nothing more is reported for this link.
         */
        final AtomicBoolean down = new AtomicBoolean(false);
        volatile Channel channel;

        Link(NettyClientListener<byte[]> listener) {
            this.listener = listener;
        }

        /**
         * Silent close: no status is reported for this link afterwards.
         */
        void close() {
            down.set(true);
            release();
        }

        /**
         * Reports the link down once, after releasing it.
         */
        void drop() {
            // Whichever of close() and drop() runs first wins; later calls do nothing.
            if (down.compareAndSet(false, true)) {
                release();
                // Runs on whatever thread called drop(): a netty thread, the connect caller or the
                // onShutDown caller.
                listener.onClientStatusConnectChanged(0);
            }
        }

        // Neither call waits, so this is safe from inside a netty callback.
        private void release() {
            Channel c = channel;
            if (c != null) {
                c.close();
            }
            // Returns at once; the group's thread stops in the background.
            group.shutdownGracefully();
        }
    }
}
