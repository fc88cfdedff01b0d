/*
 * Streams text log lines to a fixed host on port 8088 through NettyClient, matching the port
 * SocketServer listens on. connect and every print run on pool threads. A lost connection triggers
 * shutdown, a one-second pause and a new connect, so retries continue until a connection succeeds.
 * Messages printed while disconnected are dropped.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.DDLog;
import com.zxm.netty1.netty.NettyClient;
import com.zxm.netty1.netty.handler.NettyClientListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketLog {
    private static volatile SocketLog instance;
    private NettyClient nettyClient;
    private boolean isConnected=false;
    private NettyClientListener nettyClientListener=new NettyClientListener<byte[]>() {
        @Override
        public void onMessageResponseClient(byte[] bytes) {

        }

        @Override
        public void onClientStatusConnectChanged(int statusCode) {
            // Only status 1 counts as connected. print relies on this flag to decide whether to
            // send.
            isConnected = (statusCode == 1);
            if(isConnected){
                DDLog.w("连接成功");
            }else{
                DDLog.w("连接失败");
                shutdown();
                try {
                    // The pause blocks the thread delivering the status change, spacing retries
                    // about one second apart.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                DDLog.w("开始重连");
                connect();
            }

        }
    };

    private ExecutorService threadPool;

    private SocketLog(){
        threadPool = Executors.newCachedThreadPool();
    }

    public static SocketLog getInstance() {
        if(instance==null){
            synchronized (SocketLog.class){
                if(instance==null){
                    instance=new SocketLog();
                    return instance;
                }else{
                    return instance;
                }
            }
        }else{
            return instance;
        }
    }


    /**
     * Each call queues a fresh connect, and the same listener instance receives the result.
     */
    public void connect(){
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                nettyClient = NettyClient.getInstance();
                nettyClient.connect("192.168.101.196",8088,nettyClientListener);
            }
        });
    }
    private void shutdown(){
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(nettyClient!=null){
                    nettyClient.onShutDown();
                }
            }
        });
    }

    /**
     * Sent as the string's bytes in the platform default charset. Nothing is queued for later, so
     * a message printed before the link is up is lost.
     */
    public void print(final String msg){
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(nettyClient!=null&&isConnected){
                    nettyClient.onPostCommand(msg.getBytes());
                }
            }
        });
    }
}
