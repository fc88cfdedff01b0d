/*
 * Prompt offering to open the system Wi-Fi settings: confirm closes it and opens them, cancel only
 * closes it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;

import com.torrelin.baselib.utils.CommonUtil;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class ToWifiSettingDialog extends AbsDialog {
    public ToWifiSettingDialog(Context context) {
        super(context, R.layout.view_dialog_to_wifi_setting);
    }

    @Override
    protected void initView(Context context) {

        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Uses the clicked button's context to launch the settings screen after the dialog
                // has closed.
                CommonUtil.toSystemWifiSetting(v.getContext());
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
