package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

import standin.StandInServer;

/** Base of the tests: the stand-in server with fresh seed data, and the app's own start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        forgetStudents();
        Config.User = null;
        Config.message_count = 0;
        Config.paramsLoadTs = 0;
        Config.LANGUAGE = null;
        Config.setParamsMap(null);
        // the morning jump to the temperature check (time of day) only where a test asks for it
        Config.bodytNotCheckedJump = 1;
    }

    /** The app starts anew: no students loaded (an earlier test may have loaded another account's). */
    static void forgetStudents() throws Exception {
        Field students = Api.class.getDeclaredField("students");
        students.setAccessible(true);
        students.set(null, null);
    }

    /** Closes the screens the app started: their timers would go on polling into the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed
            }
        }
        screens.clear();
    }

    /** Runs the main looper until the condition holds (answers from the server arrive there). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The screen that the activity started, built as Android would start it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Starts the launcher, logs in as the seed's parent and returns the main screen. */
    public static MainActivity login() {
        return login("13800000001", "secret1");
    }

    public static MainActivity login(String account, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_account, account);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        return next(login, MainActivity.class);
    }
}
