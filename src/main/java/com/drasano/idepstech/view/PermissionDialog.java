/*
 * Agreement prompt that must be answered with a button, since outside touches don't cancel it. Its
 * text ends in a coloured link that opens the help screen. Agree and disagree each close the
 * dialog, then notify the optional callback.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.HelpActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class PermissionDialog extends AbsDialog {

    /**
     * May be null; both buttons check for that before calling it.
     */
    private onDialogCallback callback;

    public PermissionDialog(Context context, onDialogCallback callback) {
        super(context, R.layout.view_dialog_permission);
        this.callback = callback;

        setCanceledOnTouchOutside(false);
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            // In landscape the dialog is half the stored screen width at full height. In portrait
            // its width is four fifths of the stored screen height, e.g. 1000 gives 800, and the
            // height wraps.
            setSize(GlobalState.screenWidth/2, ViewGroup.LayoutParams.MATCH_PARENT);
            DDLog.i("setsize2");
        }else{
            setSize(GlobalState.screenHeight * 4/5,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void initView(Context context) {

        TextView textView = findViewById(R.id.tv_tips4);
        // Required for the ClickableSpan below to receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String tips4 = getContext().getResources().getString(R.string.user_agreement_tips4);
        String tips5 = getContext().getResources().getString(R.string.user_agreement_tips5);
        SpannableStringBuilder spanString = new SpannableStringBuilder(tips4 + tips5);
        int color = getContext().getResources().getColor(R.color.DODGERBLUE);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the help screen with extra "type" set to 1.
                Intent intent = new Intent(getContext(), HelpActivity.class);
                intent.putExtra("type",1);
                getContext().startActivity(intent);
            }
        };
        // The link and colour cover only the tips5 part, running from the joined length minus
        // tips5's length (which equals tips4's length) to the end. E.g. lengths 10 and 6 give the
        // range 10 to 16.
        spanString.setSpan(span,spanString.length() - tips5.length(),spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spanString.setSpan(colorSpan,spanString.length() - tips5.length(),spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spanString);
        // Fully transparent highlight, so tapping the link shows no background flash.
        textView.setHighlightColor(Color.parseColor("#00ffffff"));

        View btnAgree = findViewById(R.id.btn_agree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, so the callback sees the dialog already
                // closed.
                dismiss();
                if(callback != null) {
                    callback.onAgree();
                }
            }
        });

        View btnDisagree = findViewById(R.id.btn_disagree);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback != null) {
                    callback.onDisAgree();
                }
            }
        });
    }

    public interface onDialogCallback{
        void onAgree();
        void onDisAgree();
    }

}
