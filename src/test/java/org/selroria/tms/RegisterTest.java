/*
 * Covers registration from the login screen: asking for a PIN starts a countdown on the
 * TimedButton, registering with the server's PIN finishes the screen, and the new account then
 * logs in to one student. The second test walks the form's checks in the order the screen makes
 * them, then the server's errors for a wrong PIN and an unknown roll number. button and find
 * locate views by type and shown text by walking the view tree, and other test classes use them
 * too.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.selroria.libs.TimedButton;

import standin.StandInServer;

/** Register from the login screen, then log in with the new account. */
public class RegisterTest extends AppTest {
    @Test
    public void getsPinRegistersAndTheNewAccountLogsIn() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        final RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.input_rollno, "S1003");
        type(reg, R.id.input_mobile, "13800000009");
        // The PIN button is found by its label; right after the click it must be disabled and show
        // a count starting at 60.
        final TimedButton pin = find(reg.getWindow().getDecorView(), TimedButton.class, reg.getString(R.string.btn_getpin));
        pin.performClick();
        assertFalse(pin.isEnabled());
        assertTrue(pin.getText().toString().startsWith("60"));
        waitFor(() -> reg.getString(R.string.str_succ_getpin).equals(ShadowToast.getTextOfLatestToast()));
        type(reg, R.id.input_pass, "newpass");
        type(reg, R.id.input_againpass, "newpass");
        // The PIN must be the one StandInServer.pinFor gives for this mobile number.
        type(reg, R.id.input_pin, StandInServer.pinFor("13800000009"));
        button(reg, R.string.btn_register).performClick();
        waitFor(() -> reg.isFinishing());
        assertEquals(reg.getString(R.string.str_succ_regis), ShadowToast.getTextOfLatestToast());

        type(login, R.id.input_account, "13800000009");
        type(login, R.id.input_password, "newpass");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        // The new account must see exactly one student, Chen Yu.
        final LinearLayout list = next(login, MainActivity.class).findViewById(R.id.l_content);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Chen Yu", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void emptyFieldsMismatchAndWrongPinGetTheirMessages() throws Exception {
        final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Button register = button(reg, R.string.btn_register);
        int[] fields = {R.id.input_rollno, R.id.input_mobile, R.id.input_pass, R.id.input_againpass, R.id.input_pin};
        int[] messages = {R.string.txt_error_rollno, R.string.txt_error_phone, R.string.txt_error_pwd, R.string.txt_error_agpwd, R.string.txt_error_pin};
        String[] values = {"S1001", "13800000008", "pw1", "pw2", "123456"};
        // Each click with field i still empty must show message i, so the arrays follow the order
        // the screen checks the fields; filling field i moves the next click on to field i+1.
        for (int i = 0; i < fields.length; i++) {
            register.performClick();
            assertEquals(reg.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            type(reg, fields[i], values[i]);
        }
        // All fields are now filled but pw1 and pw2 differ, so the mismatch message shows and the
        // repeated password field is cleared.
        register.performClick();
        assertEquals(reg.getString(R.string.txt_error_agpwdp), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) reg.findViewById(R.id.input_againpass)).getText().toString());

        type(reg, R.id.input_againpass, "pw1");
        register.performClick();
        // The PIN 123456 passes the local checks, so the server's refusal is shown appended to the
        // request error text.
        waitFor(() -> (reg.getString(R.string.txt_error_request) + "Wrong PIN").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());
        // an unknown roll number gets the server's message when asking for a PIN
        type(reg, R.id.input_rollno, "S9999");
        // With text null, find takes the first TimedButton; setLength(1) shortens the count so it
        // runs out while the block below still holds the queue.
        final TimedButton pin = find(reg.getWindow().getDecorView(), TimedButton.class, null).setLength(1);
        // the count's thread held up past its end (as when the device sleeps) still ends at 0
        synchronized (Looper.getMainLooper().getQueue()) {
            // While this block holds the main looper queue's monitor for 2500 ms, other threads
            // cannot post to that queue.
            pin.performClick();
            Thread.sleep(2500);
        }
        waitFor(() -> (reg.getString(R.string.txt_error_request) + "Unknown roll number").equals(ShadowToast.getTextOfLatestToast()));
        // Once released, the button must come back enabled with its original label rather than a
        // stale count.
        waitFor(() -> pin.isEnabled());
        assertEquals(reg.getString(R.string.btn_getpin), pin.getText().toString());
    }

    static Button button(Activity activity, int text) {
        return find(activity.getWindow().getDecorView(), Button.class, activity.getString(text));
    }

    /** The first view of that type (and text, unless null) under root. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // The search is depth-first in preorder, so a matching parent wins over its children; when
        // text is given, type must be a TextView subtype or the cast fails.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
