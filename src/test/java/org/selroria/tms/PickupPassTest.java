/*
 * Follows the family pickup pass from the settings tab. It covers the pass page, the pickers page,
 * and the set-up page, whose share call comes from the page's bridge object on a thread of its
 * own. The server's share count, read through Api.GetFamilypass, shows that a share was recorded,
 * and that leaving the set-up page brings the count back to zero. Seed changes check that SMS goes
 * only to full phone numbers, and that no students, no phones or an expired pass each give their
 * own toast.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/** The family pickup pass. */
public class PickupPassTest extends AppTest {
    /** Settings' pickup pass row, then its share button. */
    static PickupPasssetActivity openPassset() {
        MainActivity main = PassTest.settings();
        main.findViewById(R.id.ly_epass).performClick();
        PickupPassActivity pickup = next(main, PickupPassActivity.class);
        // The pickup page's op button, labelled str_pass_share, opens the set-up page.
        pickup.findViewById(R.id.btn_op).performClick();
        return next(pickup, PickupPasssetActivity.class);
    }

    @Test
    public void setsUpAndSharesTheFamilyPass() {
        MainActivity main = PassTest.settings();
        main.findViewById(R.id.ly_epass).performClick();
        PickupPassActivity pickup = next(main, PickupPassActivity.class);
        // All three pages use the same query: language, uid 1 and the session token.
        String query = Config.LANGUAGE + "?uid=1&token=" + Api.GetToken();
        assertEquals("http://tms.selroria.org.cn:8086/sasapi0/monitor/pass/" + query, PassTest.url(pickup));
        assertEquals(pickup.getString(R.string.str_pass_share), ((Button) pickup.findViewById(R.id.btn_op)).getText().toString());
        ((PickupPassActivity.PickmoreService) page(pickup, "moreService")).viewPickMore();
        PickupPickActivity pick = next(pickup, PickupPickActivity.class);
        assertEquals("http://app.example:8086/sasapi0/monitor/pick/" + query, PassTest.url(pick));
        assertEquals(View.GONE, pick.findViewById(R.id.btn_op).getVisibility());

        pickup.findViewById(R.id.btn_op).performClick();
        PickupPasssetActivity set = next(pickup, PickupPasssetActivity.class);
        assertEquals("http://app.example:8086/sasapi0/monitor/passset/" + query, PassTest.url(set));
        share(set, 2);
        assertEquals("http://app.example:8086/sasapi0/fp/F3M8X1", PassTest.clip(set));
        // Copying the link counts as one share on the server.
        waitFor(() -> shares() == 1);
        set.findViewById(R.id.btnBack).performClick();
        assertTrue(set.isFinishing());
        // Going back from the set-up page brings the server's count back to 0.
        waitFor(() -> shares() == 0);
    }

    @Test
    public void smsGoesToTheFullPhoneNumbers() throws Exception {
        // A short entry, 12345, is placed between the two phone numbers.
        PassTest.seed("\"phones\": \"13800000002,13800000003\"", "\"phones\": \"13800000002,12345,13800000003\"");
        PickupPasssetActivity set = openPassset();
        share(set, 1);
        Intent sms = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS is addressed with smsto to the two full numbers joined by ";". The short entry
        // is left out.
        assertEquals("smsto:13800000002;13800000003", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(": http://app.example:8086/sasapi0/fp/F3M8X1"));
        // Sending by SMS also counts as a share.
        waitFor(() -> shares() == 1);
        share(set, 0);
        assertEquals(set.getString(R.string.tip_uninstalled_wechat), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStudentsNoPhonesOrExpiredGetTheirMessage() throws Exception {
        // Each case holds the seed text to replace, its replacement, and the name of the string
        // resource whose toast is expected.
        String[][] cases = {{"\"studentids\": \"1,2\"", "\"studentids\": \"\"", "str_pass_nostudent"},
                {"\"phones\": \"13800000002,13800000003\"", "\"phones\": \"\"", "str_pass_nophones"},
                {"\"expiresInDays\": 10", "\"expiresInDays\": -2", "str_pass_expired"}};
        final PickupPasssetActivity set = openPassset();
        for (String[] c : cases) {
            // the server's data changed, the app's session kept
            PassTest.seed(c[0], c[1], "parent-token-1", Api.GetToken());
            // The expected message is looked up by the resource name given in the case.
            final String message = set.getString(set.getResources().getIdentifier(c[2], "string", set.getPackageName()));
            fromPage(((PickupPasssetActivity.shareService) page(set, "shareService"))::doShare);
            waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    static Object page(Activity a, String name) {
        // Returns the bridge object that the activity registered on its WebView under that name.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface(name);
    }

    /** A call of the page, on a thread of its own as the WebView makes it. */
    static void fromPage(Runnable call) {
        Thread bridge = new Thread(call);
        bridge.start();
        try {
            // join waits for the call to finish. The idle that follows runs whatever the call
            // posted to the main looper.
            bridge.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's share button, then the way at that place of the share dialog. */
    static void share(PickupPasssetActivity set, int way) {
        // The latest dialog from before the call is passed on, so choose() waits for a newer one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        fromPage(((PickupPasssetActivity.shareService) page(set, "shareService"))::doShare);
        PassTest.choose(before, way);
    }

    /** How often the server has recorded the family pass as shared. */
    static int shares() {
        final JSONObject[] pass = {null};
        // The callback reads the pass object from the answer. waitFor turns the looper until it
        // arrives, and shares is then read from it.
        Api.GetFamilypass((ok, msg, data) -> pass[0] = ((JSONObject) data).optJSONObject("pass"));
        waitFor(() -> pass[0] != null);
        return pass[0].optInt("shares");
    }
}
