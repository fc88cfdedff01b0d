/*
 * Builds MainActivity and Setting1Activity, opens the language selector from the settings row,
 * clicks the 中文 row and idles the main looper so the queued work runs. The test then checks the
 * saved language and country, that MainActivity finishes, and that the settings screen is replaced
 * by a new instance showing Chinese labels. Finally HelpActivity is built twice to check that both
 * the help and agreement PDFs follow the new language. The @Before step empties
 * MultiLanguageUtil's static callback set, which outlives each test's activities.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasano.idepstech.view.SelectorDialog;
import com.torrelin.baselib.SPHelper;

import com.drasano.idepstech.utils.MultiLanguageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The settings language picker switches English / 中文 and the open screens follow. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void onlyThisTestsScreensHearOfLanguageChanges() {
        // Screens earlier tests left open would otherwise be recreated too.
        ReflectionHelpers.<java.util.Set<?>>getStaticField(MultiLanguageUtil.class, "mCallbacks").clear();
    }

    @Test
    public void pickingChineseSavesItRecreatesScreensAndHelpFollows() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The controller is kept rather than only the activity, because after recreation
        // settings.get() returns the new instance.
        ActivityController<Setting1Activity> settings = Robolectric.buildActivity(Setting1Activity.class).setup();
        Setting1Activity before = settings.get();
        TextView language = before.findViewById(R.id.tv_language);
        assertEquals("English", language.getText().toString());
        assertEquals("Settings", ((TextView) before.findViewById(R.id.tv_title)).getText().toString());

        language.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SelectorDialog && dialog.isShowing());
        // The selector's first child holds one TextView row per language, so the 中文 row is found
        // by its text and not by its position.
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.selector)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("中文".equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        // Dismissing and idling let the posted save and recreation run before anything is
        // asserted.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        assertEquals("zh", SPHelper.getInstance().getLanguage());
        assertEquals("CN", SPHelper.getInstance().getCountry());
        // MainActivity is finished rather than recreated.
        assertTrue(main.isFinishing());
        Setting1Activity after = settings.get();
        // A different instance shows that the screen was recreated, not just relabelled in place.
        assertNotSame(before, after);
        assertEquals("中文", ((TextView) after.findViewById(R.id.tv_language)).getText().toString());
        assertEquals("设置", ((TextView) after.findViewById(R.id.tv_title)).getText().toString());

        // Without a type extra HelpActivity loads the help document; type 1 selects the agreement.
        assertEquals("help_chinese.pdf", pdfOf(new Intent()));
        assertEquals("eutto_agreement_ch.pdf", pdfOf(new Intent().putExtra("type", 1)));
    }

    /**
     * Unlike HelpActivityTest.shownPdf, this reads the asset name without checking the type extra.
     */
    private static String pdfOf(Intent intent) {
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        View pdf = help.findViewById(R.id.pdfView);
        return ReflectionHelpers.getField(pdf, "documentName");
    }
}
