/*
 * A transparent activity that finishes at once: if no MainActivity is on the ActivityController
 * stack it starts LaunchActivity, otherwise it only closes.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.ActivityController;

import java.util.Stack;

public class UsbAttachedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception from super.onCreate is logged as a warning and the method goes on to the
        // MainActivity check and finish.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            DDLog.w("usb插入页面跳转异常:" + e.getMessage());
        }
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        if (!isMainActivityRunning()) {
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
        }
        finish();
    }

    public boolean isMainActivityRunning() {
        Stack<Activity> stack = ActivityController.getInstance().getActivityStack();
        if (stack != null) {
            // Scans the stack in order and returns true at the first MainActivity instance; a null
            // stack or no match gives false.
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i) instanceof MainActivity)
                    return true;
            }
        }
        return false;
    }
}
