/*
 * Tests the app's touch listeners, scaling views, return button and dialogs inside one activity
 * that Robolectric builds and sets up. The touch test sends hand-made MotionEvents through the
 * touch() helper and checks the order of tap and pinch callbacks. The view tests check click
 * counts, the matrix a view draws with, and whether a bitmap was recycled. The dialog tests show
 * each dialog, tap its views and check whether it is still showing. Every test shares the activity
 * field, and it is built again for each test.
 */
package com.drasano.idepstech.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.btcam.View.ScaleImageView;
import com.torrelin.baselib.listeners.MagicTouchListener;
import com.torrelin.baselib.listeners.ScaleClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The app's own views, touch listeners and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndDialogsTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a freshly created and
     * resumed activity. This is why the finishing check in the return-button test starts from a
     * state that has not finished.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    @Test
    public void magicTouchTellsTapsFromPinchesAndReportsThePinchPercent() {
        List<Integer> events = new ArrayList<>(); // 0 for a tap, else the percent + 1000
        MagicTouchListener listener = new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onSingleClicked() {
                events.add(0);
            }

            @Override
            public void onTouchScale(int percent) {
                events.add(percent + 1000);
            }
        });
        View view = new View(activity);
        // A DOWN followed directly by an UP with no second finger must be reported as one tap.
        listener.onTouch(view, touch(MotionEvent.ACTION_DOWN, 0));
        listener.onTouch(view, touch(MotionEvent.ACTION_UP, 0));
        listener.onTouch(view, touch(MotionEvent.ACTION_DOWN, 0));
        listener.onTouch(view, touch(MotionEvent.ACTION_POINTER_DOWN, 100)); // fingers 100 px apart
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 600));   // spread to 600 %: +100
        listener.onTouch(view, touch(MotionEvent.ACTION_MOVE, 50));    // pinched to 50 %: -50
        listener.onTouch(view, touch(MotionEvent.ACTION_POINTER_UP, 50));
        listener.onTouch(view, touch(MotionEvent.ACTION_UP, 0));       // the end of a pinch is no tap
        // The expected values are one tap (0), then 1100 for the spread and 950 for the pinch. The
        // spread reports +100 even though the gap grew sixfold, from 100 px to 600 px. Halving the
        // gap to 50 px reports -50, which is 1000 - 50.
        assertEquals(Arrays.asList(0, 1100, 950), events);
    }

    @Test
    @Config(qualifiers = "w400dp-h300dp")
    public void scaleViewsActOnceAndScaleFromTheFirstPicture() {
        int[] clicks = {0};
        View button = new View(activity);
        button.setOnClickListener(new ScaleClickListener() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        });
        // A performed click must reach onClick exactly once.
        button.performClick();
        assertEquals(1, clicks[0]);
        // Advancing the main looper by 400 ms lets the press animation run to its end.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(1f, button.getScaleX(), 0f); // the press animation springs back

        ScaleImageView image = new ScaleImageView(activity);
        image.layout(0, 0, 400, 300);
        Matrix[] drawn = new Matrix[1];
        // This canvas stores a copy of the matrix passed to drawBitmap so the test can read the
        // scale and offset the view used.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn[0] = new Matrix(matrix);
            }
        };
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.setScaleBitmap(picture); // fits the picture's height: 300 / 100
        image.draw(canvas);
        float[] values = new float[9];
        drawn[0].getValues(values);
        assertEquals(3f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.001f); // fills the screen's height
        // The view has recycled the bitmap it was given, so a caller must not draw or reuse it
        // afterwards.
        assertTrue(picture.isRecycled());
        image.setScaleSize(2f);
        image.setScaleBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        image.draw(canvas);
        drawn[0].getValues(values);
        // The scale comes from the first picture's fit and not from the new one. The fit was 3,
        // and 3 × 2 = 6. Fitting the 50x50 picture to the 300 px height would have given 6 × 2 =
        // 12.
        assertEquals(6f, values[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void returnButtonFinishesOnlyWhenAskedTo() throws Exception {
        // With the action attribute set to "1", a click must not finish the activity.
        new ReturnButton(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.action, "1").build(), 0).performClick();
        assertFalse(activity.isFinishing());
        // As a layout inflates it.
        LayoutInflater.from(activity).createView(ReturnButton.class.getName(), null,
                Robolectric.buildAttributeSet().addAttribute(R.attr.action, "1").build()).performClick();
        assertFalse(activity.isFinishing());
        // With no attributes, a click finishes the activity.
        new ReturnButton(activity, null, 0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemSelectDialogReportsTheTappedItemAlsoInASecondDialog() {
        int[] picked = {-1};
        // A first dialog is shown and left open, so the test checks that a second dialog's
        // callback still fires.
        new ItemSelectDialog(activity, "first", new String[]{"a", "b"}, 0, (titles, index) -> { }).show();
        ItemSelectDialog dialog = new ItemSelectDialog(activity, "Resolution",
                new String[]{"640x480", "1280x720", "1920x1080"}, 2, (titles, index) -> picked[0] = index);
        dialog.show();
        RadioGroup list = dialog.findViewById(R.id.list);
        // The item at the index passed in (2) is checked when the dialog opens.
        assertEquals(list.getChildAt(2).getId(), list.getCheckedRadioButtonId());
        // Opening the dialog does not call the callback.
        assertEquals(-1, picked[0]);
        list.getChildAt(1).performClick();
        assertEquals(1, picked[0]);
        // Tapping an item reports its index and then closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogsShowTheirContentAndCloseAsCoded() {
        TermDialog term = new TermDialog(activity);
        term.show();
        // The OK view closes the terms dialog.
        term.findViewById(R.id.tv_ok).performClick();
        assertFalse(term.isShowing());

        activity.showLoadingDialog();
        LoadingDialog loading = (LoadingDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // While the loading dialog shows, its image runs an animation, and dismissing the dialog
        // clears it.
        assertNotNull(loading.findViewById(R.id.img_loading).getAnimation());
        activity.dismissLoadingDialog();
        assertFalse(loading.isShowing());
        assertNull(loading.findViewById(R.id.img_loading).getAnimation());

        TermsAgreeDialog agree = new TermsAgreeDialog(activity);
        agree.show();
        assertTrue(agree.isShowing());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the fade-out ends it
        assertFalse(agree.isShowing());

        SelectorDialog selector = new SelectorDialog(activity, Arrays.asList("English", "中文"), -1);
        assertEquals(0, selector.getSelectId()); // an unknown current item falls back to the first
        assertEquals("English", selector.getItemName());
    }

    /** The first finger at (100, 100); a second one, when the action needs it, gap px to its right. */
    private static MotionEvent touch(int action, float gap) {
        // Every action except DOWN and UP is built with two pointers, so POINTER_DOWN, MOVE and
        // POINTER_UP carry both fingers.
        boolean two = action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[two ? 2 : 1];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + i * gap;
            at[i].y = 100;
        }
        // Pointer actions get pointer index 1 in their index bits so they refer to the second
        // finger. MOVE is left unmasked because it reports all pointers at once.
        int masked = two && action != MotionEvent.ACTION_MOVE ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        return MotionEvent.obtain(0, 0, masked, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
