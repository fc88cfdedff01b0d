package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Title (hidden when null), message and one or two buttons. Every button dismisses the dialog
 * and then tells the listener, if any.
 */
public class CommonDialog extends AbsDialog implements View.OnClickListener {

    /**
     * These have no initializers on purpose: they are set in initView during super(), and an
     * initializer would run afterwards and reset them to null.
     */
    private TextView tvTitle;
    private TextView tvContent;
    private Button btnLeft;
    private Button btnRight;
    /**
     * Optional; without it the buttons only dismiss.
     */
    private OnButtonClickedListener listener;

    /**
     * One button (btn_right, "sure").
     */
    public CommonDialog(Context context, String title, String content) {
        // A null leftText hides the left button, so only btn_right shows.
        this(context, title, content, null, context.getString(R.string.txt_sure));
    }

    /**
     * Two buttons; a null leftText hides the left one.
     */
    public CommonDialog(Context context, String title, String content, String leftText, String rightText) {
        super(context, R.layout.view_dialog_common);
        // Texts are set here, because initView runs inside super() before these arguments are
        // stored.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        tvContent.setText(content);
        if (leftText == null) {
            btnLeft.setVisibility(View.GONE);
        } else {
            btnLeft.setText(leftText);
        }
        btnRight.setText(rightText);
    }

    @Override
    protected void initView(Context context) {
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        btnLeft = findViewById(R.id.btn_left);
        btnRight = findViewById(R.id.btn_right);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so a listener that opens another dialog does so after this one is gone.
        dismiss();
        if (listener == null) {
            return;
        }
        // Any view other than btnLeft counts as the right button.
        if (v == btnLeft) {
            listener.onLeftButtonClicked();
        } else {
            listener.onRightButtonClicked();
        }
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
