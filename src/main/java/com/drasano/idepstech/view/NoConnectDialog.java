/*
 * Notice dialog whose only action is a confirm button that closes it.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class NoConnectDialog extends AbsDialog {
    public NoConnectDialog(Context context) {
        super(context, R.layout.view_dialog_no_connect);
    }

    @Override
    protected void initView(Context context) {

        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming does nothing but close the dialog.
                dismiss();
            }
        });
    }
}
