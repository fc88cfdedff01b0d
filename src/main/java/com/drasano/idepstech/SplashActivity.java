/*
 * Shows a fullscreen splash screen with the app version when one is known, stores the screen size
 * in GlobalState, and after one second opens MainActivity and finishes itself.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

public class SplashActivity extends BaseActivity {

    /**
     * 首页
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_splash);

        // The version label is filled only when GlobalState.appVersion is set; otherwise the
        // layout's own text stays.
        if (GlobalState.appVersion != null) {
            ((TextView) findViewById(R.id.tv_version)).setText(GlobalState.appVersion);
        }

        configScreenSize();

        // Opens MainActivity after a fixed 1000 ms delay and closes, so back never returns here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }, 1000);
    }


    /**
     * 保存屏幕的宽高参数
     */
    public void configScreenSize() {
        int ori = getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // In portrait the metrics' height goes into screenWidth and their width into screenHeight,
        // so the stored pair uses landscape axes; e.g. portrait metrics of 1080x2340 store
        // screenWidth 2340 and screenHeight 1080.
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
