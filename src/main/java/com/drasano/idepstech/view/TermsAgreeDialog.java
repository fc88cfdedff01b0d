/*
 * Full-screen dialog that plays a fade on its image each time it is shown and dismisses itself
 * when that animation ends.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;

import notchtools.geek.com.notchtools.NotchTools;

public class TermsAgreeDialog extends AbsDialog {

    private ImageView imgAgree;

    public TermsAgreeDialog(Context context) {
        super(context, R.layout.view_dialog_terms_agree);

        setSize(WindowManager.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
    }

    @Override
    protected void initView(Context context) {
        imgAgree = findViewById(R.id.img_agree);


    }

    @Override
    public void show() {
        super.show();

        // The animation runs only after super.show has put the dialog on screen. onAnimationEnd is
        // the only callback used, and it closes the dialog, so no user action is needed.
        AnimationUtil.fadeOut(imgAgree, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
