/*
 * Runs the start screen, which on each creation starts a background JPEG decode timing run. It
 * gates the media scan behind permissions: a dialog asks first, agreeing hands off to
 * PermissionUtil, refusing exits the app, and the scan runs once all permissions are granted.
 * Screen dimensions are stored in landscape terms in GlobalState, and a button opens
 * PreviewActivity. Permission and activity results are forwarded to PermissionUtil on Android M
 * and later.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.PermissionUtil;
import com.drasano.idepstech.view.PermissionDialog;

import java.io.File;
import java.io.FileInputStream;

public class MainActivity extends BaseActivity {

    private PermissionUtil permissionUtil;


    /**
     * Times ten decodes of the same JPEG file with BitmapFactory and then ten with
     * NativePlayer.decodeJpeg, and logs each duration in milliseconds. Any exception ends the run
     * without output.
     */
    private void test(){
        // NativePlayer is initialised before decodeJpeg is called; the Handler is created on the
        // main thread during onCreate.
        NativePlayer.init(this,new Handler());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    FileInputStream fis = new FileInputStream(new File(Environment.getExternalStorageDirectory() + File.separator+"h264.jpg"));
                    // The buffer is sized from available() and filled with a single read, so the
                    // native decoder receives the raw file bytes.
                    byte[] data = new byte[fis.available()];
                    fis.read(data);
                    fis.close();

                    for (int i = 0;i < 10;i++){
                        long st = System.currentTimeMillis();
                        BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator+"h264.jpg");
                        DDLog.w("bitmap decode time:"+(System.currentTimeMillis() - st));
                    }

                    for (int i = 0;i < 10;i++){
                        long st = System.currentTimeMillis();
                        NativePlayer.decodeJpeg(data);
                        DDLog.w("opencv decode time:"+(System.currentTimeMillis() - st));
                    }

                }catch (Exception ex){

                }
            }
        });
        t.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        setFullscreen();
        setContentView(R.layout.view_main_device);
        // The timing run is on its own thread, so onCreate is not held up.
        test();

        permissionUtil = new PermissionUtil(this,new PermissionUtil.OnPermissionResultListener() {
            @Override
            public void onPermissionAllAgree() {
                scanFile();
            }
        });

        // The scan happens either here, when every permission is already granted, or later through
        // onPermissionAllAgree.
        if(!permissionUtil.isAllPermissionGrant()) {
            new PermissionDialog(this, new PermissionDialog.onDialogCallback() {

                @Override
                public void onAgree() {
                    DDLog.w("同意申请权限");
                    permissionUtil.check();
                }

                @Override
                public void onDisAgree() {
                    DDLog.w("不同意申请权限");
                    ActivityController.getInstance().exitApp();
                }
            }).show();

        }else {
            scanFile();
        }



        configScreenSize();

        findViewById(R.id.btn_enter_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PreviewActivity.class));
            }
        });

    }

    /**
     * 进行本地媒体文件扫描放到list中
     */
    private void scanFile(){
        // Scanning starts only when both lists are null or empty. For example, 3 pictures and 0
        // videos already loaded means init() is skipped.
        if((FileManager.getInstance().getPictureList() == null || FileManager.getInstance().getPictureList().size() == 0) && (FileManager.getInstance().getVideoList() == null || FileManager.getInstance().getVideoList().size() == 0)){
            FileManager.getInstance().init();
        }
    }



    /**
     * 配置屏幕宽高，按横屏保存到 GlobalState.screenWidth 和 GlobalState.screenHeight
     */
    public void configScreenSize(){
        // In portrait the two sides are swapped, so the stored width is always the landscape
        // width; a 1080x2340 portrait display stores width 2340 and height 1080.
        int orientation = this.getResources().getConfiguration().orientation;
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = displayMetrics.heightPixels;
            GlobalState.screenHeight = displayMetrics.widthPixels;
        } else {
            GlobalState.screenWidth = displayMetrics.widthPixels;
            GlobalState.screenHeight = displayMetrics.heightPixels;
        }

        DDLog.i("屏幕宽高:"+GlobalState.screenWidth+","+GlobalState.screenHeight);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onRequestResult(requestCode,permissions,grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
