/*
 * Checks how Config's four parameter switches read the params map: first from the server's data
 * after login, then from maps built by params() the way the students list builds them, and finally
 * with no map at all. A second test runs a TimedButton through its countdown. params() replaces
 * the whole map on each call, so each assertSwitches() call sees only the string given just before
 * it.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.selroria.libs.TimedButton;
import org.selroria.libs.Utils;
import org.selroria.tms.util.Config;

/** The server's parameter switches and the Get-PIN countdown. */
public class ConfigRulesTest extends AppTest {
    @Test
    public void parameterSwitchesFollowTheServersParams() {
        final View op = login().findViewById(R.id.imb_bodyt);
        // The temperature button is shown only after the server's params have arrived, so the
        // switches are read after the login's own map is in place.
        waitFor(() -> op.getVisibility() == View.VISIBLE);
        // seed: 1201=1 (temperature jump), 1202=0 (health form jump), 1203=1, 1204=1 (enabled)
        assertSwitches(true, true, true, false);
        // Read from the results: 1201 and 1202 are the two jumps and 1203 and 1204 the two
        // enables. The value " 1 " with its spaces still turns the temperature check on, while
        // 1204=0 turns the health form off.
        params("1201=0&1202=1&1203= 1 &1204=0");
        assertSwitches(true, false, false, true);
        // A key with no "=" and a key with an empty value both read as off, and the keys left out
        // (1201, 1202) read as off too.
        params("1203&1204=");
        assertSwitches(false, false, false, false);
        // With no map at all every switch reads as off instead of failing.
        Config.setParamsMap(null);
        assertSwitches(false, false, false, false);
    }

    @Test
    public void timedButtonCountsDownAndComesBack() {
        final TimedButton button = new TimedButton(RuntimeEnvironment.getApplication());
        button.setText("Get");
        // setLength(2) gives a two-second countdown that shows the remaining count followed by the
        // setTextAfter suffix. The click starts it at once and disables the button.
        button.setTextAfter(" s").setLength(2).performClick();
        assertFalse(button.isEnabled());
        assertEquals("2 s", button.getText().toString());
        waitFor(() -> button.getText().toString().equals("1 s"));
        assertFalse(button.isEnabled());
        waitFor(() -> button.isEnabled());
        // When the count ends the button is enabled again and shows the text it had before the
        // click.
        assertEquals("Get", button.getText().toString());
    }

    /** As AllStudentsFragment loads the params string. */
    static void params(String msg) {
        Config.setParamsMap(Utils.String2Map(msg, "&", "=", String.class, String.class, "", false));
    }

    static void assertSwitches(boolean bodyt, boolean bodytJump, boolean healthForm, boolean healthFormJump) {
        assertEquals(bodyt, Config.isBodytEnable());
        assertEquals(bodytJump, Config.isBodytJump());
        assertEquals(healthForm, Config.isHealthFormEnable());
        assertEquals(healthFormJump, Config.isHealthFormJump());
    }
}
