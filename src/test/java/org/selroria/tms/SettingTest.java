/*
 * Exercises the settings tab after logging in: student rows, version and language labels,
 * switching language with a restart, the push toggle and logout, and three rows that open web
 * pages. view returns the root view of the fragment shown in flayout_content; the tests look it up
 * again after the tab is clicked anew rather than keeping an older view.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/** The settings tab, and its contacts, one-day bus change and complaint pages. */
public class SettingTest extends AppTest {
    @Test
    public void studentRowsVersionAndLanguageRestart() {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        View settings = view(main);
        ViewGroup rows = settings.findViewById(R.id.l_content);
        assertEquals(2, rows.getChildCount());
        assertEquals("Li Mei", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("English", ((TextView) settings.findViewById(R.id.tv_lang)).getText().toString());
        // Tapping the second row must open StudentActivity with that student's id, 2.
        rows.getChildAt(1).performClick();
        Intent student = shadowOf(main).getNextStartedActivity();
        assertEquals(StudentActivity.class.getName(), student.getComponent().getClassName());
        assertEquals(2, student.getIntExtra(StudentActivity.TAG_STUDENT_ID, 0));

        settings.findViewById(R.id.l_lang).performClick();
        ShadowAlertDialog dlg = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("中文", dlg.getItems()[1].toString());
        // Choosing item 1 stores zh both in Config.LANGUAGE and in setting.ason, then finishes
        // MainActivity so a new one starts with its tab labels in that language.
        dlg.clickOnItem(1);
        assertEquals("zh", Config.LANGUAGE);
        assertEquals("zh", Config.LoadInfo(main, "setting.ason").optString("lang"));
        assertTrue(main.isFinishing());
        MainActivity again = next(main, MainActivity.class);
        assertEquals("消息", ((TextView) again.findViewById(R.id.tab_message)).getText().toString());
    }

    @Test
    public void pushToggleIsSavedAndLogoutClearsTheUser() {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        ToggleButton push = view(main).findViewById(R.id.tBtn_receive);
        assertTrue(push.isChecked());
        // Unchecking stops push and saves push as 0; clicking the settings tab again and idling
        // rebuilds the tab, and the new toggle must read the saved off state.
        push.performClick();
        assertTrue(JPushInterface.isPushStopped(main));
        assertEquals(0, Config.LoadInfo(main, "setting.ason").optInt("push"));
        main.findViewById(R.id.tab_setting).performClick();
        shadowOf(main.getMainLooper()).idle();
        push = view(main).findViewById(R.id.tBtn_receive);
        assertFalse(push.isChecked());
        push.performClick();
        assertFalse(JPushInterface.isPushStopped(main));
        assertEquals(1, Config.LoadInfo(main, "setting.ason").optInt("push"));

        // Logout clears the in-memory user and uid, deletes user.ason, stops push and opens a
        // LoginActivity that stays open and shows the account field.
        view(main).findViewById(R.id.btnlogout).performClick();
        assertNull(Config.User);
        assertNull(Api.GetUid());
        assertFalse(main.getFileStreamPath("user.ason").exists());
        assertTrue(JPushInterface.isPushStopped(main));
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.input_account).isShown());
    }

    @Test
    public void contactsBusChangeAndComplaintPagesLoadWithUidAndToken() {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        int[] rows = {R.id.l_contacts, R.id.ly_onedaychange, R.id.ly_feedback};
        Class<?>[] screens = {ContactsActivity.class, BusChangeActivity.class, FeedbackActivity.class};
        String[] pages = {"contacts", "buschange", "feedback"};
        // Each row opens its own screen whose WebView loads SERVER_URL plus monitor/<page>/en with
        // uid 1 and the current token, e.g. monitor/feedback/en for the third row.
        for (int i = 0; i < 3; i++) {
            view(main).findViewById(rows[i]).performClick();
            @SuppressWarnings("unchecked")
            Activity page = next(main, (Class<Activity>) screens[i]);
            WebView web = page.findViewById(R.id.webview);
            assertEquals(Config.SERVER_URL + "monitor/" + pages[i] + "/en?uid=1&token=" + Api.GetToken(),
                    shadowOf(web).getLastLoadedUrl());
        }
    }

    static View view(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flayout_content).getView();
    }
}
