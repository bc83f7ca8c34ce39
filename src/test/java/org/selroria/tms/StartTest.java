/*
 * Logs in from the login screen and checks the saved user, the push alias and the children list,
 * that a saved user skips the login screen, and that empty fields and a wrong password show their
 * messages in alert dialogs. message reads the latest dialog's message, or null when no dialog has
 * been shown.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/** Start at the launcher and log in. */
public class StartTest extends AppTest {
    @Test
    public void logsInAndShowsTheChildren() {
        final MainActivity main = login();
        assertEquals("13800000001", Config.User.optJSONObject("user").optString("account"));
        assertEquals("p1", JPushInterface.getAlias());
        final LinearLayout list = main.findViewById(R.id.l_content);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Li Xiao", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // a saved user goes straight on
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The second LoginActivity finishes at once and starts MainActivity.
        assertTrue(again.isFinishing());
        next(again, MainActivity.class);
    }

    @Test
    public void emptyFieldsAndWrongPasswordGetTheirMessages() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.txt_error_account), message());
        type(login, R.id.input_account, "13800000001");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.txt_error_pwd), message());
        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The server's refusal arrives later, so the test waits for its message; no uid may be
        // stored.
        waitFor(() -> "Wrong account or password".equals(message()));
        assertEquals(null, Api.GetUid());
    }

    static String message() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns the dialog's CharSequence message into a String for comparison with
        // equals.
        return dlg == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dlg).getMessage());
    }
}
