/*
 * Drives the settings screens in a landscape 800x480dp configuration and checks where their clicks
 * lead. The agreement row of Setting1Activity has to start HelpActivity with type 1. shownPdf then
 * builds that HelpActivity from the captured intent and reads the loaded asset name off its
 * PDFView by reflection. The older SettingActivity is checked for its hidden resolution row, its
 * Wi-Fi shortcut and its back button.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.GalleryActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** HelpActivity's PDF for the language, opened from the settings screens; Chinese: LanguageTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HelpActivityTest {

    @Test
    public void settingsOpenTheAgreementPdfOfTheLanguage() {
        // setup() runs create, start and resume, so the click listeners are attached before the
        // click.
        Activity settings = Robolectric.buildActivity(Setting1Activity.class).setup().get();
        settings.findViewById(R.id.tv_agreement).performClick();
        // With the default English locale the _en agreement asset is expected.
        assertEquals("eutto_agreement_en.pdf", shownPdf(next(HelpActivity.class), 1));
        assertEquals(View.GONE, settings.findViewById(R.id.tv_help).getVisibility()); // this flavour hides help
    }

    @Test
    public void oldSettingsScreenStillOpens() {
        // The flag is static, so it is set before the screen is built in case another test changed
        // it.
        GlobalState.isWifiDeviceConnected = false;
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_resolution).getVisibility());
        settings.findViewById(R.id.layout_help).performClick(); // does nothing here: next is Wi-Fi
        settings.findViewById(R.id.layout_wifi).performClick();
        // The Wi-Fi row starts the system Wi-Fi settings, matched by action because no component
        // is named.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(null).getAction());
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    /** Opens the help screen as started, returns the asset its PDF view loaded. */
    private static String shownPdf(Intent intent, int type) {
        // The -1 default makes a missing extra fail instead of matching a real type.
        assertEquals(type, intent.getIntExtra("type", -1));
        PDFView pdf = Robolectric.buildActivity(HelpActivity.class, intent).setup().get().findViewById(R.id.pdfView);
        // The asset name is read from PDFView's private state by reflection.
        return ReflectionHelpers.getField(pdf, "documentName");
    }
}
