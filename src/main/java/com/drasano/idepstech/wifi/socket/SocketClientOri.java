/*
 * Keeps a single TcpClient connection to a fixed device address on port 8888 and reacts to single
 * received bytes. Byte 0 marks the link as connected, and byte 4 notifies every OnSocketListener
 * of low power. onClosed clears the connected flag so that connect can dial again.
 */
package com.drasano.idepstech.wifi.socket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SocketClientOri implements TcpClient.OnTcpListener {
    public static final byte MSG_CONNECT_SUCCESS = 0;
    public static final byte MSG_TAKE_PHOTO = 1;
    public static final byte MSG_START_RECORD = 2;
    public static final byte MSG_STOP_RECORD = 3;
    public static final byte MSG_LOW_POWER_WARRING = 4;
    public static final byte MSG_SCALE_BIG = 5;
    public static final byte MSG_SCALE_SMALL = 6;

    public static final byte HEARTBEAT_RECV =101;

    private final String IP = "192.168.52.1";
    private final int PORT = 8888;
    private static volatile SocketClientOri instance;
    private boolean isSocketConnected =false;
    private Set<OnSocketListener> callbacks = new CopyOnWriteArraySet<>();
    private SocketClientOri(){

    }
    /**
     * This synchronizes on SocketClient's class object, so it shares that lock with
     * SocketClient.getInstance.
     */
    public static SocketClientOri getInstance() {
        if(instance==null){
            synchronized (SocketClient.class){
                if(instance==null){
                    instance=new SocketClientOri();
                    return instance;
                }else{
                    return instance;
                }
            }
        }else{
            return instance;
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
    public void connect(){

        // The flag turns true only when byte 0 arrives, so repeated calls before then each start a
        // new connect.
        if(!isSocketConnected){
            TcpClient.getInstance().connect(IP, PORT);
            TcpClient.getInstance().setTcpListener(this);
        }
    }

    public void shutdown() {
        // Closes the link even when the connect-success byte has not been seen yet.
        TcpClient.getInstance().close();
    }

    public interface OnSocketListener{
        void onLowPowerWarring();
    }

    @Override
    public void onReceived(byte data) {
        // Bytes other than 0 and 4 are ignored.
        switch (data) {
            case MSG_CONNECT_SUCCESS:
                isSocketConnected = true;
                break;
            case MSG_LOW_POWER_WARRING:
                for (OnSocketListener callback : callbacks) {
                    callback.onLowPowerWarring();
                }
                break;
        }
    }

    @Override
    public void onClosed() {
        isSocketConnected = false;
    }
}
