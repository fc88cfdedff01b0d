/*
 * Wheel picker dialog seeded with a list and a starting index. It reports no result through a
 * callback, so callers read the choice through getSelectId and getItemName.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.util.Log;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

import java.util.List;

public class SelectorDialog extends AbsDialog {

    private WheelView wheelView;
    private List<String> list;
    private int curId;

    public SelectorDialog(Context context, List<String> list, int curId) {
        super(context, R.layout.view_dialog_setting);
        this.list = list;
        this.curId = curId;
        initData();
    }

    @Override
    protected void initView(Context context) {
        wheelView = findViewById(R.id.selector);
    }

    private void initData(){
        // initData runs from the constructor and needs wheelView, which initView finds.
        wheelView.setSeletion(curId);
        wheelView.setItems(list);
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Selection changes are only logged.
                Log.d("ddlog", "selectedIndex: " + selectedIndex + ", item: " + item);
            }
        });
    }

    public int getSelectId(){
        return wheelView.getSeletedIndex();
    }

    public String getItemName(){
        return wheelView.getSeletedItem();
    }


}
