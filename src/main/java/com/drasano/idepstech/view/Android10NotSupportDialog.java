package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Warns that USB cameras may not work on Android 10+ with this app's target SDK; only dismisses.
 */
public class Android10NotSupportDialog extends AbsDialog {

    public Android10NotSupportDialog(Activity activity) {
        // The layout must contain btn_sure.
        super(activity, R.layout.view_dialog_android10_not_support);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the caller hears nothing.
                dismiss();
            }
        });
    }
}
