/*
 * Image button that closes its activity on click when its styled attributes say the parent is an
 * activity and the action is finish. Both attributes default to those values. It also gets a 10 dp
 * padding on every side.
 */
package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.drasano.idepstech.R;
import com.drasano.idepstech.utils.UnitUtil;

public class ReturnButton extends AppCompatImageButton implements View.OnClickListener {

    private final int PADDING = UnitUtil.dp2px(10);
    /**
     * These codes are compared with the integers read from the styled attributes; only
     * CONTEXT_ACTIVITY and ACTION_FINISH are acted on.
     */
    private final int CONTEXT_ACTIVITY = 0;
    private final int CONTEXT_DIALOG = 1;
    private final int CONTEXT_FRAGMENT = 2;
    private final int CONTEXT_CUSTOM_VIEW = 3;

    private final int ACTION_FINISH = 0;
    private final int ACTION_DISMISS = 1;
    private final int ACTION_CUSTOM = 2;

    private int parentsContext;
    private int action;

    public ReturnButton(Context context, AttributeSet attrs){
        // Uses the theme's image button style as the default style.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public ReturnButton(Context context, AttributeSet attrs,int defStyle){
        super(context, attrs, defStyle);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ReturnButton, defStyle, 0);
        parentsContext = typedArray.getInteger(R.styleable.ReturnButton_parentsContext, CONTEXT_ACTIVITY);
        action = typedArray.getInteger(R.styleable.ReturnButton_action, ACTION_FINISH);
        typedArray.recycle();

        setPadding(PADDING,PADDING,PADDING,PADDING);
        setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Any other combination of context and action does nothing. The cast needs the view's
        // context to be an Activity.
        if(parentsContext == CONTEXT_ACTIVITY){
           if(action == ACTION_FINISH){
               ((Activity) getContext()).finish();
           }
        }
    }
}
