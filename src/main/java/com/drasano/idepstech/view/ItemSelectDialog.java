/*
 * Single-choice dialog that lists the given strings as radio buttons, with the entry at curIndex
 * preselected. Choosing another entry reports the items array and the chosen index to the
 * listener, then closes the dialog; Cancel closes it without a report.
 */
package com.drasano.idepstech.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drasano.idepstech.R;

public class ItemSelectDialog extends Dialog {

    public ItemSelectDialog(Context context, String title, String [] items, int curIndex, OnSelectListener listener) {
        super(context);
        setContentView(R.layout.view_dialog_item_select);
        setWindow();
        initView(title,items,curIndex,listener);
    }

    /**
     * Clears the decor background and sizes the window to half the screen width and seven eighths
     * of its height. The division runs first, so a 1080-pixel height gives 1080/8 = 135, times 7 =
     * 945.
     */
    private void setWindow(){
        getWindow().getDecorView().setBackground(null);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels/2, dm.heightPixels/8*7);
    }

    private void initView(String title, String[] items, int curIndex, OnSelectListener selectListener){
        TextView tv = findViewById(R.id.tv_title);
        tv.setText(title);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        RadioGroup radioGroup = findViewById(R.id.list);
        for(int i=0; i<items.length; i++){
            RadioButton button = new RadioButton(getContext());
            button.setText(items[i]);
            button.setId(i + 1);
            radioGroup.addView(button);
        }
        // The i-th button has id i + 1 (set above); the listener undoes this with checkedId - 1.
        radioGroup.check(curIndex + 1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectListener.onSelected(items,checkedId - 1);
                dismiss();
            }
        });
    }

    public interface OnSelectListener{
        void onSelected(String [] titles, int index);
    }

}
