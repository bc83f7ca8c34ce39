/*
 * Exercises the temperature button on the main screen, which is waited for until it becomes
 * visible after login. Each press opens WpopActivity: its first row leads to BodytActivity and its
 * second to HealthformActivity, and each page is checked by its title and by the URL its WebView
 * loaded. A touch outside the rows closes the pop-up without starting anything. The second test
 * sends the not-checked broadcast twice and expects only the first one to open BodytActivity.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/** The temperature button opens the temperature check or the health form. */
public class TemperatureTest extends AppTest {
    @Test
    public void buttonOpensTemperatureAndHealthFormPages() {
        final MainActivity main = login();
        final View op = main.findViewById(R.id.imb_bodyt);
        waitFor(() -> op.getVisibility() == View.VISIBLE);
        // Both pages share this query, for example "/" + language + "?uid=1&token=" + the current
        // token, appended to the page name.
        String query = "/" + Config.LANGUAGE + "?uid=1&token=" + Api.GetToken();

        op.performClick();
        WpopActivity pop = next(main, WpopActivity.class);
        assertEquals(View.VISIBLE, pop.findViewById(R.id.llayout01).getVisibility());
        pop.findViewById(R.id.llayout01).performClick();
        // The first row finishes the pop-up before the page it starts is checked.
        assertTrue(pop.isFinishing());
        assertPage(next(pop, BodytActivity.class), R.string.title_bodyt, "bodyt" + query);

        op.performClick();
        pop = next(main, WpopActivity.class);
        assertEquals(View.VISIBLE, pop.findViewById(R.id.llayout02).getVisibility());
        pop.findViewById(R.id.llayout02).performClick();
        assertPage(next(pop, HealthformActivity.class), R.string.title_healthform, "healthform" + query);

        // a touch outside the two rows closes the pop-up
        op.performClick();
        pop = next(main, WpopActivity.class);
        // A down event at x=1, y=1, with down and event times 0 and no meta state.
        pop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(pop.isFinishing());
        assertNull(shadowOf(pop).getNextStartedActivity());
    }

    @Test
    public void uncheckedTemperatureOpensTheCheckOnce() {
        // Set to 0 so that the first broadcast below is the one that opens the temperature check.
        Config.bodytNotCheckedJump = 0;
        final MainActivity main = login();
        final LinearLayout list = main.findViewById(R.id.l_content);
        main.sendBroadcast(new Intent("BROADCAST_HAS_BODYT_NOTCHECKED"));
        // The broadcast adds a second row to the content list; the page is expected only after
        // that.
        waitFor(() -> list.getChildCount() == 2);
        next(main, BodytActivity.class);
        main.sendBroadcast(new Intent("BROADCAST_HAS_BODYT_NOTCHECKED"));
        // Runs the pending main-thread work so the second broadcast is fully handled before
        // asserting that nothing was started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Expects the full URL Config.SERVER_URL + "monitor/" + url, for example
     * "monitor/bodyt/<language>?uid=1&token=...".
     */
    static void assertPage(WebPageActivity page, int title, String url) {
        assertEquals(page.getString(title), ((TextView) page.findViewById(R.id.txtTitle)).getText().toString());
        WebView web = page.findViewById(R.id.webview);
        assertEquals(Config.SERVER_URL + "monitor/" + url, shadowOf(web).getLastLoadedUrl());
    }
}
