package com.drasano.idepstech;

import static com.drasano.idepstech.PreviewWifiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasano.idepstech.view.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RegisterServer;

/**
 * RegisterActivity's checks, in their order, and the answers of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private ActivityController<RegisterActivity> controller;
    private RegisterActivity activity;

    @After
    public void close() {
        // Each test calls open first, so controller is always set by the time this runs.
        controller.pause().stop().destroy();
    }

    @Test
    public void regionThenEmailAndPasswordThenTermsAreChecked() {
        open("jo@mail.org", "abc123");
        // With a valid email and password but no region, the region message comes first.
        assertEquals(R.string.txt_choose_region, register());
        activity.onActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("country_code", 44).putExtra("country_name", "United Kingdom"));
        assertEquals("United Kingdom", ((TextView) activity.findViewById(R.id.tv_choose_country)).getText().toString());
        // Once the region is set and the email is still valid, the unchecked terms box is
        // reported.
        assertEquals(R.string.txt_agreement_not_checked, register());
        this.<EditText>view(R.id.edt_username).setText("jo@mail");
        // An invalid email gets the account message even though the terms are still unchecked, so
        // email and password are checked before the terms.
        assertEquals(R.string.txt_account_or_password_error, register());
        this.<EditText>view(R.id.edt_username).setText("jo@mail.org");
        this.<EditText>view(R.id.edt_password).setText("abc12");
        // Five characters is rejected where the six characters above were accepted.
        assertEquals(R.string.txt_account_or_password_error, register());
    }

    @Test
    public void eachServerAnswerShowsItsMessageAndAFailureClosesTheLoading() throws Exception {
        RegisterServer server = new RegisterServer("127.0.0.1", 8090);
        server.start();
        try {
            open("jo@mail.org", "abc123");
            // Only the country code is passed here, with no name.
            activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("country_code", 86));
            view(R.id.cb_terms).performClick();
            assertEquals(R.string.txt_register_success_pls_login, register());
            // The same input gets a different answer the second time, so the reply depends on the
            // earlier request.
            assertEquals(R.string.txt_email_already_registered, register());
            this.<EditText>view(R.id.edt_username).setText("jo@example.com");
            assertEquals(R.string.txt_email_verification_failed, register());
        } finally {
            server.stop();
        }
        int toasts = ShadowToast.shownToastCount();
        // With the server stopped the request fails: the loading dialog must close within 8 s, and
        // no toast may be added.
        view(R.id.btn_register).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertTrue(waitFor(() -> !loading.isShowing(), 8000));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private void open(String email, String password) {
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
        this.<EditText>view(R.id.edt_username).setText(email);
        this.<EditText>view(R.id.edt_password).setText(password);
    }

    /** Taps register and returns the string resource of the toast it leads to. */
    private int register() {
        // Counts toasts before the click, because the latest toast may be one left from an earlier
        // call.
        int before = ShadowToast.shownToastCount();
        view(R.id.btn_register).performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > before, 8000));
        Toast toast = ShadowToast.getLatestToast();
        // Reads the toast's message view and matches the text against each candidate string. Text
        // that matches none fails the test.
        String text = ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
        for (int id : new int[]{R.string.txt_choose_region, R.string.txt_account_or_password_error,
                R.string.txt_agreement_not_checked, R.string.txt_register_success_pls_login,
                R.string.txt_email_already_registered, R.string.txt_email_verification_failed}) {
            if (activity.getString(id).equals(text)) {
                return id;
            }
        }
        throw new AssertionError("unexpected toast: " + text);
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T view(int id) {
        // The unchecked cast lets each call site choose the view type, as in
        // this.<EditText>view(...).
        return (T) activity.findViewById(id);
    }
}
