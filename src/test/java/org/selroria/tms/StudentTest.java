/*
 * Logs in on the settings tab, opens the first student row and checks every field of the details
 * screen once the server's answer has filled it. It then taps the bus-mother field twice, choosing
 * the call item and then the SMS item of its three-item menu, and checks the intent each starts. A
 * tap on the pass view must start PassActivity for student 1. Last, a second StudentActivity is
 * built and destroyed while the server is held back, so its loading dialog has to close without an
 * answer.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** A student's details from the settings row; call or text the bus mother; the pass. */
public class StudentTest extends AppTest {
    @Test
    public void detailsCallOrTextTheBusMotherAndOpenThePass() {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        ((ViewGroup) SettingTest.view(main).findViewById(R.id.l_content)).getChildAt(0).performClick();
        StudentActivity student = next(main, StudentActivity.class);
        // The bus mother's name marks the arrival of the server's answer, so the other fields are
        // only asserted after this wait.
        waitFor(() -> "Wang Fang".equals(text(student, R.id.txtbusmother)));
        assertEquals("Li Xiao", text(student, R.id.txtTitle));
        assertEquals(student.getString(R.string.campus_px), text(student, R.id.txtcampus));
        assertEquals("Grade 3", text(student, R.id.txtgrade));
        assertEquals("Oak Garden", text(student, R.id.txtcompund));
        assertEquals("Oak Street", text(student, R.id.txtstation));
        assertEquals("07:20", text(student, R.id.tv_pickup));
        assertEquals("17:00", text(student, R.id.tv_return));
        assertEquals("Line 1", text(student, R.id.txtline));

        // Expected "action data" strings for menu item 0 (call) and item 1 (SMS), in the form the
        // loop builds from each started intent.
        String[] chosen = {Intent.ACTION_CALL + " tel:13900000011", Intent.ACTION_VIEW + " smsto:13900000011"};
        for (int i = 0; i < 2; i++) {
            student.findViewById(R.id.txtbusmother).performClick();
            ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            // The menu holds three items, and only the first two are exercised here.
            assertEquals(3, menu.getAdapter().getCount());
            assertEquals(student.getString(i == 0 ? R.string.dlg_select_phone : R.string.dlg_select_sms),
                    ((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
            menu.clickOnItem(i);
            Intent it = shadowOf(student).getNextStartedActivity();
            assertEquals(chosen[i], it.getAction() + " " + it.getData());
        }

        student.findViewById(R.id.viewpass).performClick();
        Intent pass = shadowOf(student).getNextStartedActivity();
        assertEquals(PassActivity.class.getName(), pass.getComponent().getClassName());
        assertEquals(1, pass.getIntExtra(StudentActivity.TAG_STUDENT_ID, 0));

        // closed before the server answers: its loading dialog goes with it
        ActivityController<StudentActivity> closed;
        // StandInServer.answer is static synchronized, so holding the class lock keeps the server
        // from answering until the activity has been set up and destroyed.
        synchronized (StandInServer.class) {
            closed = Robolectric.buildActivity(StudentActivity.class, student.getIntent()).setup();
            closed.pause().stop().destroy();
        }
        // The latest dialog is the loading dialog that setup showed; destroying the activity must
        // dismiss it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the lock is released the answer arrives late, and the test expects it to still fill
        // the destroyed activity's field.
        waitFor(() -> "Wang Fang".equals(text(closed.get(), R.id.txtbusmother)));
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    static String text(StudentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
