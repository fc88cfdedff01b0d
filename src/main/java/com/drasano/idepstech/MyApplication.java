/*
 * Sets up process-wide services when the app starts: push, crash reporting, the player library
 * with ExoPlayer registered as decoder plan 2 and made the default, YUV format detection, network
 * monitoring and several GlobalState values. attachBaseContext runs before onCreate; it installs
 * MultiDex, initialises SPHelper and wraps the context for language handling, so preferences are
 * readable once onCreate starts. A background thread fills in the app version, the file provider
 * authority and the saved token. getResources pins the font scale to 1.
 */
package com.drasano.idepstech;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.CommonUtil;
import com.torrelin.baselib.utils.DDLog;
import com.kk.taurus.exoplayer.ExoMediaPlayer;
import com.kk.taurus.playerbase.config.PlayerConfig;
import com.kk.taurus.playerbase.config.PlayerLibrary;
import com.kk.taurus.playerbase.entity.DecoderPlan;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.wifi.YuvFormatUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class MyApplication extends MultiDexApplication {

    /**
     * Set first in onCreate, so the initialisation thread and other code can reach a Context
     * without holding an activity.
     */
    public static Context globalContext;


    @Override
    public void onCreate() {
        super.onCreate();
        globalContext = this;

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Started after globalContext is set, because the thread reads it; SPHelper is already
        // initialised in attachBaseContext.
        new InitializeThread().start();

        registerActivityLifecycleCallbacks(ActivityController.getInstance());

        //视频播放库初始化配置
        PlayerConfig.addDecoderPlan(new DecoderPlan(2, ExoMediaPlayer.class.getName(), "ExoPlayer"));
        // The id matches the DecoderPlan registered above, which makes ExoPlayer the default
        // decoder.
        PlayerConfig.setDefaultPlanId(2);
        PlayerConfig.setUseDefaultNetworkEventProducer(true);
        PlayerConfig.playRecord(false);
        PlayerLibrary.init(this);
        ExoMediaPlayer.init(this);


        //检测设备支持的YUV格式
        GlobalState.supportFormat = YuvFormatUtil.init();


        //网络监听注册
        NetworkStateReceiver.getInstance().register(this);


        DDLog.w("target sdk version ： "+getApplicationInfo().targetSdkVersion);
        // True only when the target SDK is at least 28 (P) and the device runs at least API 29
        // (Q).
        GlobalState.isAndroid10TargetOver28 = getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        try{
            // The crash handler is installed only in the main process, whose name equals the
            // package name. If no process name is found, the null dereference throws inside the
            // try and is swallowed, and no handler is installed.
            if (getProcessName(this).equals(getPackageName(this))) {
                //异常处理初始化
                CrashHandler.getInstance().init(this);
            }
        }catch (Exception ex){}
    }

    @Override
    public void onTerminate() {
        //网络监听取消注册
        NetworkStateReceiver.getInstance().unRegister(this);
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);//解决dex方法数超过上限的问题
        SPHelper.getInstance().init(base);
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(base));

    }

    /**
     * Returns the name of the running process whose pid is this one, or null if the list is
     * unavailable or has no match.
     */
    private String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfo = manager.getRunningAppProcesses();
        if (processInfo == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processInfo) {
            if (info.pid == android.os.Process.myPid()) {
                if (info.processName != null) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    private String getPackage(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        // Reads the package name from an APK file on disk and returns an empty string when the
        // archive cannot be parsed.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        String packageName = "";
        if (info != null) {
            packageName = info.packageName;
        }
        return packageName;
    }

    private String getPackageName(Context context){
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Reports whether the app was built debuggable, answering false if reading the flags throws.
     */
    public static boolean isDebug(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Any font scale other than 1 is overwritten with 1 and pushed back into the resources, so
        // the system font size setting does not resize app text.
        if(resources.getConfiguration().fontScale != 1.0f){
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale=1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    private class InitializeThread extends Thread{
        @Override
        public void run() {
            //获取APK版本信息
            GlobalState.appVersion = CommonUtil.getAppVersionName(globalContext);
            String fileProvider = CommonUtil.getFileProviderAuthority(globalContext);
            // Falls back to a fixed authority when CommonUtil returns null.
            GlobalState.fileProviderAuthority = fileProvider == null ? "com.drasano.idepstech.fileprovider":fileProvider;

            CommonUtil.closeAndroidPDialog();

            //Token加载处理
            GlobalState.token = SPHelper.getInstance().getToken();
            if(GlobalState.token != null){DDLog.i("isTokenValid:"+ GlobalState.token.isTokenValid());}
        }
    }

}
