package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.wifi.socket.SocketClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the Wi-Fi link. When Wi-Fi comes up the camera is asked for its info; only when that
 * answers does the camera count as connected (GlobalState.isWifiDeviceConnected), the control
 * socket connect and listeners hear true. A camera that can't be reached gives onConnectError.
 * Losing Wi-Fi after the camera was connected gives false. All state is kept on the main thread
 * and listeners are told on the main looper.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * volatile is needed for this double-checked locking: without it, another thread could see the
     * instance before its constructor has finished.
     */
    private static volatile NetworkStateReceiver instance;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Set<onWifiCameraConnectListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Starts false, so a first check with Wi-Fi down does nothing, and one with Wi-Fi up starts a
     * camera fetch.
     */
    private boolean isWifiOn = false;

    public static NetworkStateReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkStateReceiver.class) {
                if (instance == null) {
                    instance = new NetworkStateReceiver();
                }
            }
        }
        return instance;
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reads the current state at once instead of waiting for a broadcast. A later call that
        // finds the same state returns early in checkState.
        checkState(context);
    }

    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }

    /**
     * Adding a listener twice has no effect. A new listener added while the camera is connected
     * is told true at once (posted).
     */
    public void addWifiCameraConnectListener(final onWifiCameraConnectListener listener) {
        // add returns false for a listener already in the set, so a duplicate is never told twice.
        if (listeners.add(listener) && GlobalState.isWifiDeviceConnected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may have been removed before this post
                    // runs.
                    if (listeners.contains(listener)) {
                        listener.onWifiConnectStateChanged(true);
                    }
                }
            });
        }
    }

    public void removeCallback(onWifiCameraConnectListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkState(context);
    }

    private void checkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only an active Wi-Fi network that is connected counts. No ConnectivityManager, no active
        // network, or mobile data all mean off.
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        // Only a change acts. Repeated broadcasts with the same state start no second fetch.
        if (wifi == isWifiOn) {
            return;
        }
        isWifiOn = wifi;
        DDLog.i("Wi-Fi connected: " + wifi);
        if (wifi) {
            DeviceInfoManager.getInstance().fetchDeviceInfo(new OnWifiResponseListener() {
                @Override
                public void onGetInfo(WifiDeviceConfig wifiDeviceConfig) {
                    // Wi-Fi may have gone, or an earlier fetch already connected, meanwhile.
                    if (isWifiOn && !GlobalState.isWifiDeviceConnected) {
                        GlobalState.isWifiDeviceConnected = true;
                        SocketClient.getInstance().connect();
                        notifyListeners(true, false);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // No error is reported once Wi-Fi has gone or another fetch has already
                    // connected the camera.
                    if (isWifiOn && !GlobalState.isWifiDeviceConnected) {
                        notifyListeners(false, true);
                    }
                }
            });
        } else if (GlobalState.isWifiDeviceConnected) {
            // Wi-Fi lost before the camera info arrived is silent, because listeners never heard
            // true.
            GlobalState.isWifiDeviceConnected = false;
            notifyListeners(false, false);
        }
    }

    /**
     * Tells the listeners registered now; one added before the post runs is told by
     * addWifiCameraConnectListener instead, so nobody hears the same change twice.
     */
    private void notifyListeners(final boolean isConnected, final boolean isError) {
        final List<onWifiCameraConnectListener> targets = new ArrayList<>(listeners);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (onWifiCameraConnectListener l : targets) {
                    // Skips listeners removed between the snapshot and this post.
                    if (!listeners.contains(l)) {
                        continue;
                    }
                    if (isError) {
                        l.onConnectError();
                    } else {
                        l.onWifiConnectStateChanged(isConnected);
                    }
                }
            }
        });
    }

    public interface onWifiCameraConnectListener {
        void onWifiConnectStateChanged(boolean isWifiConnected);

        void onConnectError();
    }
}
