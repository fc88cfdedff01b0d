/*
 * Fixed-size terms dialog, half the stored screen width by three quarters of its height. It is
 * filled from string resources and closed only by its OK text.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class TermDialog extends AbsDialog {

    public TermDialog(Context context) {
        super(context, R.layout.view_dialog_term);

        // E.g. a stored size of 2000 by 1200 gives 1000 by 900 pixels.
        setSize(GlobalState.screenWidth / 2,GlobalState.screenHeight * 3/4);
        setCanceledOnTouchOutside(false);

        TextView tvTerm = findViewById(R.id.tv_title);
        String title = context.getResources().getString(R.string.txt_term_title);
        tvTerm.setText(title);
        TextView tvContent = findViewById(R.id.tv_content);
        String content = context.getResources().getString(R.string.txt_term_content);
        tvContent.setText(content);

        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * True when the txt_language_temp resource equals the fixed literal, which acts as a language
     * check on the active resources.
     */
    private boolean isCN(){
        String language = getContext().getResources().getString(R.string.txt_language_temp);
        return "语言".equals(language);
    }

    /**
     * The views are filled in the constructor instead.
     */
    @Override
    protected void initView(Context context) {


    }
}
