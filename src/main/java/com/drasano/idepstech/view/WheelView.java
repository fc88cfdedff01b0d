package com.drasano.idepstech.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drasano.idepstech.utils.UnitUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing three rows with the selected item in the middle. Tapping an item
 * selects it; after a drag the wheel snaps to the nearest item and selects it.
 */
public class WheelView extends ScrollView {

    /**
     * Height is fixed at three rows, e.g. 3 × 40 dp = 120 dp.
     */
    private static final int VISIBLE_ROWS = 3;

    private final int itemHeight = UnitUtil.dp2px(40);
    private final LinearLayout container;
    private List<String> items = new ArrayList<>();
    /**
     * May hold an out-of-range value until items are set.
     */
    private int selection;
    private OnWheelViewListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * May come before setItems and be out of range; it is clamped once items exist.
     */
    public void setSeletion(int index) {
        selection = index;
        if (!items.isEmpty()) {
            selection = clamp(index);
            refresh();
        }
    }

    public void setItems(List<String> list) {
        // The list is kept, not copied. Rows are built once here, but getSeletedItem reads the
        // list, so change it only together with a new setItems.
        items = list;
        container.removeAllViews();
        // A blank row at each end lets the first and last items reach the middle row.
        container.addView(newRow("", -1));
        for (int i = 0; i < items.size(); i++) {
            container.addView(newRow(items.get(i), i));
        }
        container.addView(newRow("", -1));
        // With an empty list, clamp gives max(0, min(i, -1)) = 0, and getSeletedItem returns null.
        selection = clamp(selection);
        refresh();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    public int getSeletedIndex() {
        return selection;
    }

    public String getSeletedItem() {
        return items.isEmpty() ? null : items.get(selection);
    }

    private TextView newRow(String text, final int index) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(18);
        tv.setText(text);
        // Blank end rows get index -1 and cannot be tapped.
        if (index >= 0) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
        }
        return tv;
    }

    private int clamp(int index) {
        // E.g. with 5 items, 7 becomes 4 and -2 becomes 0.
        return Math.max(0, Math.min(index, items.size() - 1));
    }

    private void select(int index) {
        // Not clamped: callers pass an index that already exists.
        selection = index;
        refresh();
        if (listener != null) {
            // Called even when the same item is selected again.
            listener.onSelected(selection, items.get(selection));
        }
    }

    /**
     * Highlights the selected row and scrolls it into the middle (posted, so it also works before
     * the first layout).
     */
    private void refresh() {
        for (int i = 0; i < items.size(); i++) {
            ((TextView) container.getChildAt(i + 1)).setTextColor(i == selection ? Color.BLACK : Color.GRAY);
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Item i sits at (i + 1) * itemHeight, so scrolling to i * itemHeight puts it in
                // the middle row. E.g. with 40 dp rows, item 2 at 120 dp shows at 40–80 dp.
                smoothScrollTo(0, selection * itemHeight);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to three rows whatever the layout asks; width is left as given.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY));
    }

    /**
     * No momentum, so the snap on release is where the wheel stops.
     */
    @Override
    public void fling(int velocityY) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !items.isEmpty()) {
            // Snaps to the nearest row, e.g. scrollY 70 dp with 40 dp rows gives 1.75, rounded to
            // 2.
            select(clamp(Math.round(getScrollY() / (float) itemHeight)));
        }
        return handled;
    }

    /**
     * A class, not an interface, so only onSelected needs overriding.
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }
}
