/*
 * Turns an exception into a message and shows it in a one-button CommonDialog. Posting to the UI
 * thread lets callers on any thread use it.
 */
package com.drasano.idepstech.view;

import com.torrelin.baselib.exceptions.RequestException;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;

/**
 * Shows a request failure as a tips dialog on the activity's UI thread.
 */
public class ExceptionUI {

    public static void showException(final BaseActivity activity, final Exception e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // A RequestException shows only its code; other exceptions show getMessage(),
                // which may be null.
                String msg = e instanceof RequestException
                        ? activity.getString(R.string.txt_request_failed, ((RequestException) e).getCode())
                        : e.getMessage();
                new CommonDialog(activity, activity.getString(R.string.txt_tips), msg).show();
            }
        });
    }
}
