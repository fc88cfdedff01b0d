/*
 * Keeps a single control connection to the device at GlobalState.deviceHost on port 8888 through
 * NettyClient. The connection is opened on a pool thread, and status changes arrive in
 * onClientStatusConnectChanged. On connect, a loop sends a one-byte heartbeat roughly every
 * second. On disconnect, the loop's flag is cleared and the Netty client is shut down. Incoming
 * messages are moved to the main thread, and each byte is dispatched to all registered
 * OnSocketListeners as its own command code.
 */
package com.drasano.idepstech.wifi.socket;

import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.zxm.netty1.netty.NettyClient;
import com.zxm.netty1.netty.ParseUtil;
import com.zxm.netty1.netty.handler.NettyClientListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient implements NettyClientListener<byte[]> {
    public static final byte MSG_CONNECT_SUCCESS = 0;
    /**
     * The constants ending in 1 are alternate codes that the dispatch switch routes to the same
     * callback as their plain counterpart.
     */
    public static final byte MSG_CONNECT_SUCCESS1 = 0x78;
    public static final byte MSG_TAKE_PHOTO = 1;
    public static final byte MSG_TAKE_PHOTO1 = 0x79;
    public static final byte MSG_START_RECORD = 2;
    public static final byte MSG_START_RECORD1 = 0x7a;
    public static final byte MSG_STOP_RECORD = 3;
    public static final byte MSG_STOP_RECORD1 = 0x7b;
    public static final byte MSG_LOW_POWER_WARRING = 4;
    public static final byte MSG_SCALE_BIG = 5;
    public static final byte MSG_SCALE_SMALL = 6;
    public static final byte MSG_CHANGE_RESOLUTION = 7;
    public static final byte HEARTBEAT_SEND =100;
    public static final byte HEARTBEAT_RECV =101;
    public static final byte HEARTBEAT_LOW_POWER =102;
    public static final byte HEARTBEAT_CAMERA_DETACHED =103;

    private final int PORT = 8888;
    private static volatile SocketClient instance;
    private ExecutorService threadPool;
    /**
     * Posting through this handler makes every listener callback run on the Android main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean isSocketConnected =false;
    private volatile boolean isRunning=true;
    /**
     * Records which pool thread owns the heartbeat loop. A newer loop overwrites it, and any older
     * loop then fails its identity check and stops.
     */
    private volatile Thread heartbeatThread;
    /**
     * Listeners are iterated on the main thread while add/remove may come from other threads. The
     * copy-on-write set tolerates that, and adding the same listener twice keeps one entry.
     */
    private Set<OnSocketListener> callbacks = new CopyOnWriteArraySet<>();
    private SocketClient(){
        threadPool = Executors.newCachedThreadPool();
    }
    /**
     * Double-checked locking on the volatile field creates the instance only once across threads.
     */
    public static SocketClient getInstance() {
        if(instance==null){
            synchronized (SocketClient.class){
                if(instance==null){
                    instance=new SocketClient();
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
     * The NettyClient connect call runs on a pool thread so the caller is not blocked. The outcome
     * arrives later through onClientStatusConnectChanged.
     */
    public void connect(){
        if(!isSocketConnected){
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    NettyClient.getInstance().connect(GlobalState.deviceHost,PORT,SocketClient.this);
                }
            });
        }
    }
    public void addCallback(OnSocketListener callback){
        callbacks.add(callback);
    }
    public void removeCallback(OnSocketListener callback){
        if(callbacks.contains(callback)){
            callbacks.remove(callback);
        }
    }

    @Override
    public void onMessageResponseClient(final byte[] msg) {
        if(msg==null||msg.length==0)return;
        DDLog.i("socket 收到消息:"+ParseUtil.byteToHexString(msg));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every byte is treated as a separate code. For example, {101, 1} fires
                // onNotifyNormalHeartbeat and then onNotifyTakePhoto, while bytes with no case are
                // skipped.
                for (byte b : msg) {

                    switch (b) {
                        case HEARTBEAT_RECV:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyNormalHeartbeat();
                            }
                            break;
                        case HEARTBEAT_LOW_POWER:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyLowPowerHeartbeat();
                            }
                            break;
                        case HEARTBEAT_CAMERA_DETACHED:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyCameraDetached();
                            }
                            break;
                        case MSG_TAKE_PHOTO:
                        case MSG_TAKE_PHOTO1:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyTakePhoto();
                            }
                            break;
                        case MSG_LOW_POWER_WARRING:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyLowPowerWarring();
                            }
                            break;
                        // Start and stop codes both fire onNotifyRecord, so the listener has to
                        // track whether recording is on.
                        case MSG_START_RECORD:
                        case MSG_STOP_RECORD:
                        case MSG_START_RECORD1:
                        case MSG_STOP_RECORD1:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyRecord();
                            }
                            break;
                        case MSG_SCALE_BIG:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyScaleToBig();
                            }
                            break;
                        case MSG_SCALE_SMALL:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyScaleToSmall();
                            }
                            break;
                        case MSG_CHANGE_RESOLUTION:
                            for (OnSocketListener callback : callbacks) {
                                callback.onNotifyChangeResolution();
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onClientStatusConnectChanged(int statusCode) {
        // Only status code 1 counts as connected. Any other code is handled as a disconnect.
        isSocketConnected = (statusCode == 1);
        DDLog.w("Socket连接状态改变:"+ isSocketConnected);
        if (isSocketConnected) {
            // isRunning must be set before the loop is submitted, or a loop starting right after
            // an earlier shutdown would exit at once.
            isRunning=true;
            /*连接成功后每隔一秒发送一次心跳*/
            threadPool.execute(heartbeatRunnable);
        } else {
            isRunning=false;
            NettyClient.getInstance().onShutDown();
        }
    }


    private Runnable heartbeatRunnable=new Runnable() {
        @Override
        public void run() {
            // Sends a single heartbeat byte about once per second until isRunning is cleared or a
            // later connection starts its own loop. An interrupt is logged and the loop continues.
            heartbeatThread = Thread.currentThread();
            while (isRunning && heartbeatThread == Thread.currentThread()) {
                try {
                    // The sleep comes first, so the first heartbeat goes out about a second after
                    // connecting.
                    Thread.sleep(1000);
                    // The connection can drop during the sleep, so the flag is checked again
                    // before sending.
                    if (isSocketConnected) {
                        boolean sent = NettyClient.getInstance().onPostCommand(new byte[]{HEARTBEAT_SEND});
                        if(!sent){
                            DDLog.e("socket 心跳发送失败");
                        }
                    }
                } catch (InterruptedException e) {
                    DDLog.e("socket 心跳发送错误:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Clearing isRunning ends the heartbeat loop after its current sleep. A later successful
     * connect sets it again and starts a new loop.
     */
    public void shutdown() {
        isRunning = false;

        NettyClient.getInstance().onShutDown();
    }

    /**
     * Every method is invoked on the main thread, once per matching byte in a received message.
     */
    public interface OnSocketListener {
        void onNotifyTakePhoto();
        void onNotifyRecord();
        void onNotifyLowPowerWarring();
        void onNotifyScaleToBig();
        void onNotifyScaleToSmall();
        void onNotifyChangeResolution();
        void onNotifyNormalHeartbeat();
        void onNotifyLowPowerHeartbeat();
        void onNotifyCameraDetached();
    }
}
