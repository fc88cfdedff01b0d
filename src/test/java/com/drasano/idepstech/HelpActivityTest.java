package com.drasano.idepstech;

import static com.drasano.idepstech.GalleryActivityTest.idle;
import static com.drasano.idepstech.GalleryActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/** J23 HelpActivity's PDF for the language, opened from the settings screens (J22, local parts). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HelpActivityTest {

    @Before
    public void onlyThisTestsScreensHearOfLanguageChanges() {
        // Screens earlier tests left open would otherwise be recreated too.
        ReflectionHelpers.<Set<?>>getStaticField(MultiLanguageUtil.class, "mCallbacks").clear();
    }

    @Test
    public void settingsOpenTheHelpAndAgreementPdfsOfTheChosenLanguage() {
        Activity settings = Robolectric.buildActivity(Setting1Activity.class).setup().get();
        settings.findViewById(R.id.tv_agreement).performClick();
        assertEquals("eutto_agreement_en.pdf", shownPdf(next(HelpActivity.class), 1));
        assertEquals(View.GONE, settings.findViewById(R.id.tv_help).getVisibility()); // this flavour hides help
        settings.findViewById(R.id.tv_help).performClick();
        assertEquals("help_english.pdf", shownPdf(next(HelpActivity.class), 0));

        // The language picker: tap 中文 on the wheel, then close the picker.
        settings.findViewById(R.id.tv_language).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.selector)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("中文".contentEquals(((TextView) rows.getChildAt(i)).getText())) {
                rows.getChildAt(i).performClick();
            }
        }
        picker.cancel();
        idle();
        settings = Robolectric.buildActivity(Setting1Activity.class).setup().get();
        assertEquals("中文", ((TextView) settings.findViewById(R.id.tv_language)).getText().toString());
        settings.findViewById(R.id.tv_help).performClick();
        assertEquals("help_chinese.pdf", shownPdf(next(HelpActivity.class), 0));
        settings.findViewById(R.id.tv_agreement).performClick();
        assertEquals("eutto_agreement_ch.pdf", shownPdf(next(HelpActivity.class), 1));
    }

    @Test
    public void oldSettingsScreenStillOpens() {
        GlobalState.isWifiDeviceConnected = false;
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_resolution).getVisibility());
        settings.findViewById(R.id.layout_help).performClick(); // does nothing here: next is Wi-Fi
        settings.findViewById(R.id.layout_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(null).getAction());
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    /** Opens the help screen as started, returns the asset its PDF view loaded. */
    private static String shownPdf(Intent intent, int type) {
        assertEquals(type, intent.getIntExtra("type", -1));
        PDFView pdf = Robolectric.buildActivity(HelpActivity.class, intent).setup().get().findViewById(R.id.pdfView);
        assertFalse(ReflectionHelpers.<Boolean>getField(pdf, "failed"));
        assertTrue(ReflectionHelpers.<Integer>getField(pdf, "pageCount") > 0);
        return ReflectionHelpers.getField(pdf, "documentName");
    }
}
