/*
 * Base dialog that, while being constructed, writes the display size into the shared GlobalState,
 * sets the given layout, sizes its window from those values according to orientation, lets a tap
 * outside cancel it, and then calls the subclass's initView. Subclasses supply only a layout id,
 * optionally a theme, and initView.
 */
package com.drasano.idepstech.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;

public abstract class AbsDialog extends Dialog {

    protected final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public AbsDialog(Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        init(context, layoutId);
    }

    public AbsDialog(Context context, int layoutId, int resId) {
        super(context, resId);
        init(context, layoutId);
    }

    private void init(Context context, int layoutId) {
        // This must come first, because setSize below reads the GlobalState values it writes.
        configScreenSize();
        setContentView(layoutId);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the width is two fifths of the display width; for example, 2340 px
            // gives 936.
            this.setSize(GlobalState.screenWidth * 2 / 5, MATCH_PARENT);//横屏
        } else {
            // In portrait, configScreenSize stored the display width in screenHeight, so for
            // example 1080 px wide gives 864.
            this.setSize(GlobalState.screenHeight * 4 / 5, WRAP_CONTENT);//竖屏
        }

        setCanceledOnTouchOutside(true);

        // This runs inside the constructor, after the content view exists but before the
        // subclass's field initializers run.
        initView(context);
    }

    protected abstract void initView(Context context);

    protected void setSize(int witdh, int height) {
        Window win = getWindow();
        win.setLayout(witdh, height);
    }

    /**
     * 设置宽高
     */
    public void configScreenSize() {

        int ori = getContext().getResources().getConfiguration().orientation; //获取屏幕方向
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

}
