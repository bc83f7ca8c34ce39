/*
 * Resets the password from the settings tab and checks that the new one then logs in, and that the
 * screen's local checks and the server's wrong-old-password reply show their messages without
 * closing the screen.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.selroria.tms.util.Config;

/** Reset the password from the settings tab. */
public class ResetPasswordTest extends AppTest {
    @Test
    public void newPasswordLogsIn() {
        MainActivity main = MessageTest.loginAt(R.id.tab_setting);
        main.findViewById(R.id.ly_resetpassword).performClick();
        final ResetPasswordActivity reset = next(main, ResetPasswordActivity.class);
        type(reset, R.id.input_oldpwd, "secret1");
        type(reset, R.id.input_newpwd, "secret2");
        type(reset, R.id.input_confirmpwd, "secret2");
        RegisterTest.button(reset, R.string.submit).performClick();
        waitFor(() -> reset.isFinishing());
        assertEquals(reset.getString(R.string.str_resetpwd_sucess), ShadowToast.getTextOfLatestToast());

        // Exit ends the session so login can run again with the changed password, after which the
        // account must still list two students.
        Config.Exit(main);
        final LinearLayout list = login("13800000001", "secret2").findViewById(R.id.l_content);
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void emptyMismatchAndWrongOldPasswordGetTheirMessages() {
        login();
        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        Button submit = RegisterTest.button(reset, R.string.submit);
        type(reset, R.id.input_oldpwd, "wrong");
        type(reset, R.id.input_newpwd, "secret2");
        // With the confirm field empty submit shows the input error, a different confirm value
        // shows the mismatch error, and only matching values reach the server, which rejects the
        // old password "wrong".
        submit.performClick();
        assertEquals(reset.getString(R.string.str_error_inputerror), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.input_confirmpwd, "secret3");
        submit.performClick();
        assertEquals(reset.getString(R.string.str_error_comfirmerror), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.input_confirmpwd, "secret2");
        submit.performClick();
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
    }
}
