/*
 * Shared base for the app's screens: it applies the chosen language, hides the soft keyboard when
 * a touch lands outside a focused EditText, pins the font scale at 1.0, and reacts to Wi-Fi camera
 * and socket events. onCreate subscribes to language changes and onStart to the network-state
 * receiver and the socket client; onDestroy removes all three subscriptions and closes any loading
 * dialog. Many handlers branch on the concrete subclass with instanceof, so MainActivity,
 * SplashActivity, PreviewActivity and others get different back, language and low-power behavior.
 * The isDeviceDetached flag in GlobalState.wifiDeviceConfig is set and cleared by these callbacks.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LoadingDialog;
import com.drasano.idepstech.wifi.socket.SocketClient;

import notchtools.geek.com.notchtools.NotchTools;

public class BaseActivity extends Activity implements OnLanguageChangedListener, NetworkStateReceiver.onWifiCameraConnectListener, SocketClient.OnSocketListener {

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiLanguageUtil.onActivityCreate(this);
        MultiLanguageUtil.addLanguageChangedListener(this);
        DDLog.e(this.getClass().getSimpleName() + " onCreate");
    }

    /**
     * 设置全屏
     */
    public void setFullscreen() {
        setBarState(true, false);
    }

    public void setStateBarShow(boolean isShow) {
        setBarState(false, isShow);
    }

    /**
     * On Android 8.0 and later the notch helper runs first, and any exception it throws is
     * ignored. Full screen hides both bars; otherwise both bars are shown or only the status bar
     * is hidden, and in that branch the navigation bar is tinted gray.
     */
    private void setBarState(boolean isFullScreen, boolean isStatusBarShow) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotchTools.getFullScreenTools().fullScreenUseStatus(this);
            } catch (Exception e) {

            }
        }
        if (isFullScreen) {
            ImmersionBar.with(this)
                    .hideBar(BarHide.FLAG_HIDE_BAR)
                    .init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isStatusBarShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .navigationBarColor(R.color.color_nav_gray)
                    .init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册WiFi相机连接状态监听
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(this);
        // MainActivity drops any existing socket connection each time it starts, before
        // registering as a listener.
        if (BaseActivity.this instanceof MainActivity) {
            SocketClient.getInstance().shutdown();
        }
        // Registration runs on every onStart while removal happens only in onDestroy, so an
        // activity that stops and restarts registers again.
        SocketClient.getInstance().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DDLog.e(this.getClass().getSimpleName() + " OnResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DDLog.e(this.getClass().getSimpleName() + " onPause");
    }

    /**
     * 显示加载等待框
     */
    public void showLoadingDialog() {
        // The dialog is created on first use and reused by later calls.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * 取消加载框
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {

        // Removes the registrations made in onCreate and onStart before the activity is torn down.
        dismissLoadingDialog();
        NetworkStateReceiver.getInstance().removeCallback(this);
        SocketClient.getInstance().removeCallback(this);
        MultiLanguageUtil.removeListener(this);
        DDLog.e(this.getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLanguageChanged() {
        // SplashActivity ignores the change, MainActivity finishes, and every other screen
        // recreates itself so its resources load again.
        if (BaseActivity.this instanceof SplashActivity) {
        } else if (BaseActivity.this instanceof MainActivity) {
            finish();
        } else {
            recreate();
        }
    }

    public void viewBeClicked(float x, float y) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN triggers the viewBeClicked hook and the keyboard check; every event is
        // still passed on to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            viewBeClicked(event.getX(), event.getY());
            hideKeyboard(event, v, this);// 把当前的事件传递，点击的位置判断是否点击了editView,是否需要隐藏键盘
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying exit=true closes SplashActivity; other screens ignore the extra.
        if (BaseActivity.this instanceof SplashActivity && intent != null && intent.getBooleanExtra("exit", false)) {
            finish();
        }
    }

    /**
     * 判断点击位置是否在控件外
     *
     * @param view view
     * @param rawX x
     * @param rawY y
     * @return true 点击在控件外
     */
    protected boolean isClickedOutSide(View view, float rawX, float rawY) {
        // Bounds are strict, so a point on the edge counts as outside: with left 10 and width 100,
        // x of 10 or 110 is outside and 50 is inside. The point is compared with window
        // coordinates from getLocationInWindow.
        int[] leftTop = {0, 0};
        //获取控件在窗口中的位置，返回的数组分别为控件左顶点的 x、y 的值
        view.getLocationInWindow(leftTop);
        int left = leftTop[0], top = leftTop[1];
        int bottom = top + view.getHeight();
        int right = left + view.getWidth();
        return !(rawX > left && rawX < right && rawY > top && rawY < bottom);
    }

    private long exitTime;

    @Override
    public void onBackPressed() {
        if (BaseActivity.this instanceof MainActivity || BaseActivity.this instanceof PreviewActivity
                || BaseActivity.this instanceof RegisterActivity) {
            // exitTime starts at 0, so the first back press always warns; presses at t and t+1500
            // ms exit, while presses at t and t+2500 ms warn twice.
            if (System.currentTimeMillis() - exitTime > 2000) {
                MyToast.showWarn(this, getResources().getString(R.string.txt_press_again_to_exit_app));
                exitTime = System.currentTimeMillis();
            } else {
                ActivityController.getInstance().exitApp();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only a focused EditText is checked, with inclusive bounds, so a touch exactly on its edge
     * keeps the keyboard open; any exception is printed and swallowed.
     */
    public static void hideKeyboard(MotionEvent event, View view, Activity activity) {
        try {
            if (view != null && (view instanceof EditText)) {
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                int left = location[0], top = location[1], right = left + view.getWidth(), bottom = top + view.getHeight();
                // 判断焦点位置坐标是否在空间内，如果位置在控件外，则隐藏键盘
                if (event.getX() < left || event.getX() > right || event.getY() < top || event.getY() > bottom) {
                    // 隐藏键盘
                    IBinder token = view.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiConnectStateChanged(boolean isWifiConnected) {
        if (!(BaseActivity.this instanceof PreviewActivity) && !(BaseActivity.this instanceof MediaGalleryActivity)
                && !(BaseActivity.this instanceof SettingActivity)
                && !(BaseActivity.this instanceof HelpActivity)
                && !(BaseActivity.this instanceof ListActivity)
                && !(BaseActivity.this instanceof VideoPlayerLandActivity)
                && !(BaseActivity.this instanceof PhotoViewerLandscapeActivity)) {
        }
        // Losing Wi-Fi closes the socket and, when a device config exists, clears its detached
        // flag.
        if (!isWifiConnected) {
            SocketClient.getInstance().shutdown();
            if (GlobalState.wifiDeviceConfig != null) {
                GlobalState.wifiDeviceConfig.isDeviceDetached = false;
            }
        }
    }

    @Override
    public void onConnectError() {
        // Posted with runOnUiThread so the toast is shown on the main thread whichever thread
        // delivers this callback.
        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.showWarn(BaseActivity.this, getResources().getString(R.string.txt_cant_get_device_info));
            }
        });
    }

    @Override
    public void onNotifyLowPowerHeartbeat() {
    }

    @Override
    public void onNotifyLowPowerWarring() {
        DDLog.w("onNotifyLowPowerWarring");
        // The low-power dialog appears only on these seven device screens; other activities just
        // log.
        if (BaseActivity.this instanceof PreviewActivity || BaseActivity.this instanceof MediaGalleryActivity
                || BaseActivity.this instanceof SettingActivity || BaseActivity.this instanceof HelpActivity
                || BaseActivity.this instanceof ListActivity || BaseActivity.this instanceof VideoPlayerLandActivity
                || BaseActivity.this instanceof PhotoViewerLandscapeActivity) {
            DDLog.w("onNotifyLowPowerWarring111");
            new CommonDialog(BaseActivity.this, null,
                    getResources().getString(R.string.txt_low_power_warring)).show();
        }
    }

    @Override
    public void onNotifyChangeResolution() {
        // Device info is fetched again only while a device config exists.
        if (GlobalState.wifiDeviceConfig != null) {
            DeviceInfoManager.getInstance().getDeviceInfo(null);
        }
    }

    @Override
    public void onNotifyTakePhoto() {

    }

    @Override
    public void onNotifyRecord() {

    }

    @Override
    public void onNotifyNormalHeartbeat() {
        // Clears a detached flag set by onNotifyCameraDetached once a normal heartbeat arrives.
        if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.isDeviceDetached) {
            GlobalState.wifiDeviceConfig.isDeviceDetached = false;
        }
    }

    @Override
    public void onNotifyScaleToBig() {
    }

    @Override
    public void onNotifyScaleToSmall() {
    }

    @Override
    public void onNotifyCameraDetached() {
        if (GlobalState.wifiDeviceConfig != null) {
            GlobalState.wifiDeviceConfig.isDeviceDetached = true;
        }
    }

    // 固定字体缩放比例为默认值
    @Override
    public Resources getResources() {
        // Each call resets fontScale to 1.0 when the system setting differs, so sp-sized text
        // ignores the user's font size; when it is already 1.0 the configuration is left alone.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1.0f) {//非默认值
            config = res.getConfiguration();
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
