/*
 * Follows a student's pass from the settings tab. It checks the pass page address and each share
 * way used here: copy link, SMS, the system chooser, and the way that answers with
 * tip_uninstalled_wechat. It checks the messages for an expired pass and for no pass, and the page
 * calls that show loading and ask before prolonging or regenerating. The static helpers are shared
 * with FeedbackTest and PickupPassTest. seed() rewrites the server's data for a single test and
 * must run before the screens that read that data are opened.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

import standin.StandInServer;

/** A student's pass. */
public class PassTest extends AppTest {
    @Test
    public void showsAndSharesThePass() {
        PassActivity pass = openPass(settings(), 0);
        // The first row's pass page is loaded with uid 1, the app's current language and the
        // session token.
        assertEquals("http://tms.selroria.org.cn:8086/sasapi0/monitor/pp/" + Config.LANGUAGE + "/1?uid=1&token=" + Api.GetToken(), url(pass));
        String link = "http://tms.selroria.org.cn:8086/sasapi0/p/P7Q2K9";
        share(pass, 2);
        // Way 2 copies the share link to the clipboard and confirms with a toast.
        assertEquals(link, clip(pass));
        assertEquals(pass.getString(R.string.str_copied), ShadowToast.getTextOfLatestToast());
        share(pass, 1);
        Intent sms = shadowOf(pass).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        String text = sms.getStringExtra("sms_body");
        // Way 1 opens an SMS. Its body starts with title_pass filled with the student's name and
        // ", ", and ends with ": " and the link.
        assertTrue(text, text.startsWith(pass.getString(R.string.title_pass, "Li Xiao") + ", ") && text.endsWith(": " + link));
        share(pass, 3);
        Intent chooser = shadowOf(pass).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Way 3 wraps a send intent with the same text in the system chooser.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        share(pass, 0);
        assertEquals(pass.getString(R.string.tip_uninstalled_wechat), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredOrMissingPass() throws Exception {
        // Changing expiresInDays from 30 to -2 before login makes the first student's pass
        // expired. The second student's pass is answered with str_pass_nofound.
        seed("\"expiresInDays\": 30", "\"expiresInDays\": -2");
        MainActivity main = settings();
        PassActivity pass = openPass(main, 0);
        pass.findViewById(R.id.btn_share).performClick();
        waitFor(() -> pass.getString(R.string.str_pass_expired).equals(ShadowToast.getTextOfLatestToast()));
        PassActivity none = openPass(main, 1);
        none.findViewById(R.id.btn_share).performClick();
        waitFor(() -> none.getString(R.string.str_pass_nofound).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageAsksBeforeProlongAndRegen() {
        PassActivity pass = openPass(settings(), 0);
        PassActivity.LoadingService page = (PassActivity.LoadingService) PickupPassTest.page(pass, "loadingservice");
        // hideLoading from the page closes the dialog that was showing.
        page.hideLoading();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        // showLoading runs on a thread of its own, as the WebView bridge calls it, and it opens a
        // new dialog instead of showing the old one again.
        PickupPassTest.fromPage(page::showLoading);
        assertTrue(ShadowDialog.getLatestDialog() != loading && ShadowDialog.getLatestDialog().isShowing());
        PickupPassTest.fromPage(() -> page.confirmProlong("7"));
        // confirmProlong puts the day count into info_pass_prolong. The dialog's OK button then
        // makes the WebView run doProlong.
        confirm(pass, pass.getString(R.string.info_pass_prolong, "7"));
        assertEquals("javascript:doProlong()", url(pass));
        PickupPassTest.fromPage(page::confirmRegen);
        confirm(pass, pass.getString(R.string.info_pass_regen));
        assertEquals("javascript:doRegen()", url(pass));
    }

    static void confirm(Activity a, String message) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dlg).getMessage().toString());
        // The positive button is pressed and the looper idled, so the page call it starts is
        // recorded before url() reads it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in, waits for the children and opens the settings tab. */
    static MainActivity settings() {
        final MainActivity main = login();
        // The two student rows must be loaded before openPass taps one of them.
        waitFor(() -> ((LinearLayout) main.findViewById(R.id.l_content)).getChildCount() == 2);
        main.findViewById(R.id.tab_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The settings' student row, then the student's pass button. */
    static PassActivity openPass(MainActivity main, int row) {
        ((LinearLayout) main.findViewById(R.id.l_content)).getChildAt(row).performClick();
        // next() checks which activity was started and builds it from that same intent.
        StudentActivity student = next(main, StudentActivity.class);
        student.findViewById(R.id.viewpass).performClick();
        return next(student, PassActivity.class);
    }

    static String url(Activity a) {
        // This is the last address the WebView was asked to load, including javascript: calls made
        // on it.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static String clip(Activity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Taps the share button and chooses the way at that place of the dialog. */
    static void share(Activity a, int way) {
        // The dialog from before the tap is kept so choose() can tell the new share dialog apart
        // from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.btn_share).performClick();
        choose(before, way);
    }

    /** Waits for the share dialog that follows the dialog before, checks its ways and chooses one. */
    static void choose(final AlertDialog before, int way) {
        // A progress dialog may come up first and is skipped. The share dialog's items must equal
        // arr_shareway in order before the way is clicked.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(dlg.getContext().getResources().getStringArray(R.array.arr_shareway)), Arrays.asList(shadowOf(dlg).getItems()));
        shadowOf(dlg).clickOnItem(way);
    }

    /** Restarts the server's data from the seed with texts changed (from, to, from, to...). */
    static void seed(String... fromTo) throws Exception {
        // The seed is read as UTF-8 from a path relative to the working directory.
        String s = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8");
        for (int i = 0; i < fromTo.length; i += 2) {
            // Each "from" text must be present, so a changed seed fails at once instead of leaving
            // the data unchanged. Pairs apply in order: seed("a","b","b","c") turns a into c.
            assertTrue(fromTo[i], s.contains(fromTo[i]));
            s = s.replace(fromTo[i], fromTo[i + 1]);
        }
        File f = File.createTempFile("seed", ".json");
        Files.write(f.toPath(), s.getBytes("UTF-8"));
        // The property is set only around reset(). It is cleared and the temporary file deleted in
        // finally, even if reset() fails.
        System.setProperty("standin.seed", f.getPath());
        try {
            StandInServer.reset();
        } finally {
            System.clearProperty("standin.seed");
            f.delete();
        }
    }
}
