/*
 * Opens the riders' feedback page in two ways, from the login screen before anyone signs in and
 * from the settings of a logged-in parent. For each it checks the title and the URL the WebView
 * loads. The anonymous path also asks the page to save and then calls the page's bridge object to
 * leave.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/** Riders' feedback. */
public class FeedbackTest extends AppTest {
    @Test
    public void anonymousFeedbackFromTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_feedback).performClick();
        RidersFeedbackActivity feedback = next(login, RidersFeedbackActivity.class);
        assertEquals(login.getString(R.string.setting_Anofeedback_lab), ((TextView) feedback.findViewById(R.id.txtTitle)).getText().toString());
        // Without a login the page is asked for with uid 0 and an empty token.
        assertEquals("http://bus.example:8086/api0/rfeedback/" + Config.LANGUAGE + "?uid=0&token=", PassTest.url(feedback));
        feedback.findViewById(R.id.btn_op).performClick();
        // The op button does not send anything itself; it makes the WebView run the page's
        // saveFeedback function.
        assertEquals("javascript:saveFeedback()", PassTest.url(feedback));
        ((RidersFeedbackActivity.BackService) PickupPassTest.page(feedback, "backService")).leaveFeedback();
        // leaveFeedback on the bridge object, called as the page would call it after saving,
        // closes the screen.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackOfTheLoggedInParent() {
        MainActivity main = PassTest.settings();
        main.findViewById(R.id.ly_ridersfeedback).performClick();
        RidersFeedbackActivity feedback = next(main, RidersFeedbackActivity.class);
        assertEquals(main.getString(R.string.setting_ridersfeedback_lab), ((TextView) feedback.findViewById(R.id.txtTitle)).getText().toString());
        // After login the same address carries the parent's uid 1 and the token that Api holds.
        assertEquals("http://bus.example:8086/api0/rfeedback/" + Config.LANGUAGE + "?uid=1&token=" + Api.GetToken(), PassTest.url(feedback));
    }
}
