/*
 * Covers the messages tab of the main screen. It checks the unread badge fed by a broadcast, the
 * list that marks every message read once it opens, the detail screen, search, and deleting by
 * long press and by edit mode with select-all. It also checks a delete answered after the user has
 * moved to another tab, and a load that fails. loginAt() and openTab() bring each test to a
 * four-row list, and text() and tick() work on rows by position. Api.GetMessageList reads the
 * server's messages directly, apart from the screen, to see what the server holds.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

import standin.StandInServer;

/** The messages tab. */
public class MessageTest extends AppTest {
    @Test
    public void badgeCountsPushesThenTheListOpensMarksReadAndShowsOne() throws Exception {
        MainActivity main = loginAt(R.id.tab_monitor);
        TextView badge = main.findViewById(R.id.tv_badge);
        // The badge shows Config.message_count. Setting the count and sending the message_ref
        // broadcast updates it the way a push would.
        Config.message_count = 2;
        main.sendBroadcast(new Intent("org.selroria.tms.message_ref"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        ListView lv = openTab(main);
        // Opening the list clears both the badge and the count. Afterwards the server holds all
        // four messages as read.
        waitFor(() -> badge.getVisibility() == View.GONE);
        assertEquals(0, Config.message_count);
        JSONArray[] all = new JSONArray[1];
        Api.GetMessageList((ok, msg, data) -> all[0] = (JSONArray) data);
        waitFor(() -> all[0] != null);
        for (int i = 0; i < 4; i++) assertTrue(all[0].getJSONObject(i).getBoolean("read"));

        assertEquals("Hillside School", text(lv, 0, R.id.item_title));
        // Row 1's title is the app's own str_msgsender_1002 string, not text from the row's data.
        assertEquals(main.getString(R.string.str_msgsender_1002), text(lv, 1, R.id.item_title));
        assertEquals("Parents' committee", text(lv, 3, R.id.item_title));
        JSONObject second = (JSONObject) lv.getItemAtPosition(1);
        // The message time is in seconds, so it is multiplied by 1000 for Date. The row shows
        // HH:mm and, in a separate view, the day of the month, both in the default time zone.
        Date at = new Date(1000L * second.getLong("time"));
        assertEquals(new SimpleDateFormat("HH:mm").format(at), text(lv, 1, R.id.item_time));
        assertEquals(new SimpleDateFormat("d").format(at), text(lv, 1, R.id.item_day));

        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        MsgDetailActivity detail = next(main, MsgDetailActivity.class);
        assertEquals(main.getString(R.string.str_msgsender_1002), ((TextView) detail.findViewById(R.id.tv_sender)).getText().toString());
        // The detail screen shows the same moment as a full date and time, together with the
        // message body.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(at), ((TextView) detail.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("Line 2 leaves ten minutes early tomorrow.", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void searchFiltersAndLongPressDeletes() {
        MainActivity main = loginAt(R.id.tab_monitor);
        ListView lv = openTab(main);
        EditText key = main.findViewById(R.id.et_key);
        // The search runs on the IME search action, not on typing. It ignores case: "CAP" finds
        // the one message that contains "cap".
        key.setText("CAP");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> lv.getCount() == 1);
        assertEquals("Li Xiao left his cap on the bus.", text(lv, 0, R.id.item_message_conetnt));
        // An empty key brings back all four rows.
        key.setText("");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> lv.getCount() == 4);

        // long-press the second row: its context menu's delete removes message 2
        lv.showContextMenuForChild(lv.getChildAt(1));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.str_msg_del), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        // Deleting the second row removes id 2. The next row, id 3, moves up to position 1.
        menu.clickOnItem(0);
        waitFor(() -> lv.getCount() == 3);
        assertEquals(3, ((JSONObject) lv.getItemAtPosition(1)).optInt("id"));
    }

    @Test
    public void editSelectsSomeOrAllAndDeletes() {
        MainActivity main = loginAt(R.id.tab_monitor);
        ListView lv = openTab(main);
        // btn_op puts the list into edit mode, which shows the action bar and the select-all
        // control.
        main.findViewById(R.id.btn_op).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.l_action).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectall).getVisibility());
        // Idling lets the rows redraw with their check boxes before tick() finds them.
        shadowOf(main.getMainLooper()).idle();
        tick(lv, 0);
        tick(lv, 2);
        main.findViewById(R.id.btn_del).performClick();
        // Ticking rows 0 and 2 (ids 1 and 3) and deleting leaves ids 2 and 4 in that order. Edit
        // mode then ends.
        waitFor(() -> lv.getCount() == 2);
        assertEquals(2, ((JSONObject) lv.getItemAtPosition(0)).optInt("id"));
        assertEquals(4, ((JSONObject) lv.getItemAtPosition(1)).optInt("id"));
        assertEquals(View.GONE, main.findViewById(R.id.l_action).getVisibility());
        // select all, cancel; after a search, select all takes only the rows found
        main.findViewById(R.id.btn_op).performClick();
        main.findViewById(R.id.selectall).performClick();
        // Select all followed by cancel deletes nothing, so the search below still sees both rows.
        main.findViewById(R.id.btn_cancel).performClick();
        EditText key = main.findViewById(R.id.et_key);
        key.setText("line 2");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> lv.getCount() == 1);
        main.findViewById(R.id.btn_op).performClick();
        main.findViewById(R.id.selectall).performClick();
        main.findViewById(R.id.btn_del).performClick();
        // Only the row the search found (id 2) is deleted and id 4 remains, so select-all during a
        // search reaches only the rows found.
        waitFor(() -> lv.getCount() == 1 && ((JSONObject) lv.getItemAtPosition(0)).optInt("id") == 4);

        main.findViewById(R.id.btn_op).performClick();
        main.findViewById(R.id.selectall).performClick();
        main.findViewById(R.id.btn_del).performClick();
        // the answer comes after the user has left
        main.findViewById(R.id.tab_record).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The inner waitFor runs inside the outer one. Each outer pass asks the server anew until
        // it reports no messages, so the delete still lands after the tab is left.
        waitFor(() -> {
            JSONArray[] all = new JSONArray[1];
            Api.GetMessageList((ok, msg, data) -> all[0] = (JSONArray) data);
            waitFor(() -> all[0] != null);
            return all[0].length() == 0;
        });

        // the list cannot be loaded (the server has ended the session), and the user leaves and
        // comes back
        StandInServer.reset();
        // Going to the messages tab, away and back again reloads the list. The failed load then
        // shows the server's error text as a toast.
        main.findViewById(R.id.tab_message).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tab_record).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tab_message).performClick();
        waitFor(() -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()));
        // Even after the failed load, btn_op still opens edit mode.
        main.findViewById(R.id.btn_op).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.l_action).getVisibility());
    }

    /** Logs in and opens a tab. */
    static MainActivity loginAt(int tab) {
        MainActivity main = login();
        // the main screen has loaded the children before the user goes on
        waitFor(() -> Api.getStudentArray() != null);
        main.findViewById(tab).performClick();
        // The tab change runs on the main looper, so the looper is idled before the screen is
        // returned.
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    static ListView openTab(MainActivity main) {
        main.findViewById(R.id.tab_message).performClick();
        waitFor(() -> main.findViewById(R.id.lv_message) != null);
        ListView lv = main.findViewById(R.id.lv_message);
        // Both the adapter count and the laid-out child count are awaited, because text() and
        // tick() read child views by position.
        waitFor(() -> lv.getCount() == 4 && lv.getChildCount() == 4);
        return lv;
    }

    static String text(ListView lv, int row, int id) {
        // getChildAt counts only the child views on screen. It matches the list position only
        // while every row is laid out, which openTab waits for.
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void tick(ListView lv, int row) {
        CheckBox box = lv.getChildAt(row).findViewById(R.id.check_select);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The click happens while the box is in the pressed state, as it is under a real tap.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }
}
