/*
 * Runs the storage-permission flow for one activity: check() asks only for permissions not yet
 * granted, and the activity must pass its permission results to onRequestResult and its activity
 * results to onActivityResult. The listener hears only success. A refusal either asks again or
 * opens the settings screen, and nothing is reported until every permission is granted.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the storage permissions. When the user refused with "don't ask again", the app's
 * settings screen is opened instead, and the result is checked again on return.
 */
public class PermissionUtil {

    /**
     * Both codes let the forwarded callbacks ignore results that belong to other requests.
     */
    private static final int REQUEST_CODE = 1001;
    private static final int SETTINGS_CODE = 1002;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;
    private final OnPermissionResultListener listener;

    public PermissionUtil(Activity activity, OnPermissionResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean isAllPermissionGrant() {
        return getMissing().isEmpty();
    }

    public void check() {
        List<String> missing = getMissing();
        if (missing.isEmpty()) {
            listener.onPermissionAllAgree();
        } else {
            // Reached only on API 23 and later, because getMissing returns an empty list below
            // that, so this API 23 call is never made on older systems.
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Refused but still askable: check() asks again for all missing permissions, so
                // the dialog comes back until the user grants or picks don't ask again.
                if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    check();
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, SETTINGS_CODE);
                }
                // Only the first refused permission decides; the results after it are not looked
                // at.
                return;
            }
        }
        // An interrupted request returns no results, so the state is checked rather than assumed.
        if (isAllPermissionGrant()) {
            listener.onPermissionAllAgree();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_CODE && isAllPermissionGrant()) {
            listener.onPermissionAllAgree();
        }
    }

    private List<String> getMissing() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : PERMISSIONS) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(p);
                }
            }
        }
        return missing;
    }

    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }
}
