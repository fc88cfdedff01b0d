package com.hjq.xtoast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts built from the toast_hint layout: an icon (android:id/icon) beside a message
 * (android:id/message). Safe to call from any thread; off the main thread the toast is posted to it.
 */
public class MyToast {

    public static void showWarn(Context context, String text) {
        show(context, text, R.mipmap.ic_dialog_tip_warning, Toast.LENGTH_SHORT);
    }

    public static void showFail(Context context, String text) {
        show(context, text, R.mipmap.ic_dialog_tip_error, Toast.LENGTH_SHORT);
    }

    /**
     * Toast offers only two durations: times over 2000 ms show LENGTH_LONG, shorter ones
     * LENGTH_SHORT.
     */
    public static void showWarnWithTime(Context context, String text, int ms) {
        // Exactly 2000 ms still gives LENGTH_SHORT.
        show(context, text, R.mipmap.ic_dialog_tip_warning, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String text, final int iconId, final int duration) {
        // The view is inflated and shown on the main thread only; other threads re-enter show()
        // through a main-looper Handler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, iconId, duration);
                }
            });
            return;
        }
        // There is no parent, so root layout params in toast_hint are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_hint, null);
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(iconId);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }
}
