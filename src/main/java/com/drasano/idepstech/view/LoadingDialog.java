/*
 * Small spinner dialog that cannot be closed by touching outside; its image rotates while the
 * dialog is shown.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;

public class LoadingDialog extends AbsDialog {

    private ImageView loadView;

    public LoadingDialog(Context context) {
        super(context, R.layout.view_dialog_loading);

        setSize(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Context context) {

        loadView = findViewById(R.id.img_loading);
    }

    @Override
    public void show() {
        super.show();
        // The rotation starts only after the dialog is shown and is cleared on dismiss, so each
        // show restarts it.
        AnimationUtil.selfRotate(loadView);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        loadView.clearAnimation();
    }
}
