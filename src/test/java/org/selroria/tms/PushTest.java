/*
 * Drives the app's push handling by broadcasting JPush intents to the application and idling the
 * main looper, then checks the message count, the badge, where an opened notification leads and
 * how alias errors are retried. push and alias build RECEIVE_MESSAGE intents with an "event"
 * extra, old sends a bare notification action with a notification id, and all three go through
 * send. landsOnMessages follows the activity an opened notification starts, through LoginActivity
 * to MainActivity showing MessageFragment, and other test classes reuse it.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.selroria.tms.fragment.MessageFragment;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Push arrivals count the badge; opening one lands on the messages tab; alias errors retry. */
public class PushTest extends AppTest {
    @Test
    public void arrivalsCountTheBadgeAndOpeningLandsOnMessages() {
        MainActivity main = MessageTest.loginAt(R.id.tab_record);
        TextView badge = main.findViewById(R.id.tv_badge);
        // After two arrivals Config.message_count, the JPush badge number and the badge text all
        // read 2; the old-style received broadcast then makes the text read 3.
        push("arrived");
        push("arrived");
        assertEquals(2, Config.message_count);
        assertEquals(2, JPushInterface.getBadgeNumber());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        old("cn.jpush.android.intent.NOTIFICATION_RECEIVED");
        assertEquals("3", badge.getText().toString());

        // The opened event is asserted to leave the count and badge number at 2; the count only
        // drops to 0 after the messages tab is shown, so the test waits for that before checking
        // that the badge is gone.
        push("opened");
        assertEquals(2, Config.message_count);
        assertEquals(2, JPushInterface.getBadgeNumber());
        MainActivity messages = landsOnMessages();
        waitFor(() -> Config.message_count == 0);
        assertEquals(View.GONE, messages.findViewById(R.id.tv_badge).getVisibility());

        // The old-style opened action must lead down the same login-then-messages path.
        old("cn.jpush.android.intent.NOTIFICATION_OPENED");
        landsOnMessages();
    }

    @Test
    public void openedWithNoStudentsLoadedTheSettingsAndRecordsTabsLoadThem() throws Exception {
        login();
        waitFor(() -> Api.getStudentArray() != null);
        // the app starts anew from the notification: no students loaded
        forgetStudents();
        push("opened");
        MainActivity main = landsOnMessages();
        main.findViewById(R.id.tab_setting).performClick();
        waitFor(() -> main.findViewById(R.id.l_content) != null);
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.l_content)).getChildCount());
        main.findViewById(R.id.tab_record).performClick();
        waitFor(() -> {
            StickyListHeadersListView lv = main.findViewById(R.id.lv_record);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 5;
        });
    }

    @Test
    public void aliasErrorRetriesWithSequenceTwo() {
        login();
        // Code 0 leaves the alias sequence at 1.
        alias(0);
        assertEquals(1, JPushInterface.getAliasSequence());
        alias(6002);
        // the retry comes 20 s later, without holding the main thread meanwhile
        assertEquals(1, JPushInterface.getAliasSequence());
        // Advancing the main looper's clock by 20 s runs the delayed retry, which sets alias p1
        // with sequence 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, JPushInterface.getAliasSequence());
        assertEquals("p1", JPushInterface.getAlias());
    }

    static MainActivity landsOnMessages() {
        // The opened notification starts LoginActivity carrying a "push" extra, not MainActivity;
        // building LoginActivity from that very intent lets the test follow the same path on to
        // MainActivity, where btn_op must be visible.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("push"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        MainActivity main = next(login, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_op).getVisibility());
        // Idling first lets pending main-thread work run, so flayout_content holds MessageFragment
        // when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flayout_content) instanceof MessageFragment);
        return main;
    }

    static void push(String event) {
        send(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").putExtra("event", event));
    }

    static void alias(int code) {
        send(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").putExtra("event", "alias").putExtra("errorCode", code));
    }

    static void old(String action) {
        send(new Intent(action).putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
    }

    /**
     * Idling after the broadcast runs whatever the receivers queued on the main looper before the
     * caller asserts anything.
     */
    static void send(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
