/*
 * Robolectric tests of the monitor tab. Each test logs in, waits for the asynchronous loads and
 * checks the list rows' names, text colours and sex icons. It then reads AllStudentsFragment's
 * private marks map, mkDown marker and polylines through reflection and compares marker titles and
 * positions. One test pauses and resumes the main screen and detaches and reattaches the fragment;
 * another changes the served data with PassTest.seed before and during the session.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.selroria.tms.fragment.AllStudentsFragment;
import org.selroria.tms.util.Config;

/** The first tab shows every student, their markers and the moving bus. */
public class AllStudentsTest extends AppTest {
    /**
     * Eight points the bus may be placed on, matched by trackPoint within 1e-6 degrees. The first
     * point equals the first student's home-stop marker position.
     */
    static final double[][] TRACK = {{31.2300, 121.4700}, {31.2315, 121.4712}, {31.2330, 121.4725}, {31.2345, 121.4740},
            {31.2358, 121.4755}, {31.2370, 121.4768}, {31.2385, 121.4782}, {31.2398, 121.4797}};

    @Test
    public void showsStudentsMarkersAndTheMovingBus() {
        final MainActivity main = login();
        final LinearLayout list = main.findViewById(R.id.l_content);
        // The rows fill in asynchronously, so the test waits both for two rows and for the first
        // row's line text.
        waitFor(() -> list.getChildCount() == 2 && line(list, 0).equals("Line: Line 1"));
        waitFor(() -> main.findViewById(R.id.imb_bodyt).getVisibility() == View.VISIBLE);
        // The first student uses the bodyt_normal colour and the boy icon; the second uses
        // bodyt_notconfirm and the girl icon.
        assertRow(list.getChildAt(0), "Li Xiao", R.color.bodyt_normal, R.drawable.ic_boy);
        assertRow(list.getChildAt(1), "Li Mei", R.color.bodyt_notconfirm, R.drawable.ic_girl);
        assertEquals("", line(list, 1));

        AllStudentsFragment frag = (AllStudentsFragment) main.getSupportFragmentManager().findFragmentById(R.id.flayout_content);
        Map<?, ?> marks = (Map<?, ?>) field(frag, "marks");
        // marks is looked up with the boxed Integer keys 0 and 1. The first entry's bus marker
        // must be visible before its markers are checked.
        waitFor(() -> marks.size() == 2 && marker(marks.get(0), "bus").isVisible());
        assertMarker(marker(marks.get(0), "home"), "Stop: Oak Street", 31.2300, 121.4700);
        assertMarker(marker(marks.get(0), "school"), "Stop: Hillside School", 31.2400, 121.4800);
        assertMarker(marker(marks.get(1), "home"), "Stop: Pine Avenue", 31.2000, 121.4400);
        assertMarker(marker(marks.get(1), "school"), "Stop: Riverside School", 31.2100, 121.4500);
        // The second student has no bus marker, which matches its empty line text.
        assertNull(marker(marks.get(1), "bus"));
        waitFor(() -> ((List<?>) field(frag, "polylines")).size() == 1);
        // the bus is on its track and is placed again by the next refresh (every 10 s)
        final Marker bus = marker(marks.get(0), "bus");
        assertTrue(trackPoint(bus.getPosition()) >= 0);
        // Moving the bus to (0, 0) puts it off the track, so trackPoint returns -1 until the next
        // refresh places it again.
        bus.setPosition(new LatLng(0, 0));
        waitFor(() -> trackPoint(bus.getPosition()) >= 0);

        // a student not on a bus gets an alert
        list.getChildAt(1).performClick();
        waitFor(() -> main.getString(R.string.alert_notonbus_msg).equals(StartTest.message()));
    }

    @Test
    public void rowsAreFilledAgainWhenTheAppComesBack() {
        // as login(), keeping the controller to pause and resume the main screen
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_account, "13800000001");
        type(login, R.id.input_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        // MainActivity is built from the intent the login screen started, so it gets the same
        // extras as a real start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        final LinearLayout list = main.get().findViewById(R.id.l_content);
        waitFor(() -> list.getChildCount() == 2 && line(list, 0).length() > 0);
        // Holding the old row shows that resume rebuilds the rows as new views instead of keeping
        // them.
        final View old = list.getChildAt(0);
        main.pause().resume();
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0) != old && line(list, 0).equals("Line: Line 1"));
        // the view is made again: its new map gets the markers
        AllStudentsFragment frag = (AllStudentsFragment) MonitoringTest.content(main.get());
        // Detaching and attaching with commitNow destroys and recreates the fragment's view
        // synchronously while keeping the same fragment instance, so the markers must be added
        // again to the new MapView's map.
        main.get().getSupportFragmentManager().beginTransaction().detach(frag).commitNow();
        main.get().getSupportFragmentManager().beginTransaction().attach(frag).commitNow();
        AMap map = ((MapView) frag.getView().findViewById(R.id.map)).getMap();
        waitFor(() -> map.getMapScreenMarkers().size() > 0);
        main.pause();
    }

    @Test
    public void tenStudentsOneHasLeftTheBusTheOthersBoardLater() throws Exception {
        // the tenth student is on the running bus and has left it today
        PassTest.seed("[1, 2]", "[2, 2, 2, 2, 2, 2, 2, 2, 2, 1]", "20, \"up\": true", "20, \"up\": false");
        AllStudentsFragment frag = (AllStudentsFragment) MonitoringTest.content(login());
        waitFor(() -> field(frag, "mkDown") != null && ((List<?>) field(frag, "polylines")).size() == 1);
        // mkDown is titled with the line name, and its position is close to, but not on, the first
        // track point.
        assertMarker(marker(frag, "mkDown"), "Line: Line 1", 31.2301, 121.4701);
        marker(frag, "mkDown").showInfoWindow(); // as a tap on it
        // the bus now runs on the line of the other nine
        PassTest.seed("parent-token-1", Config.User.optString("token"), "101, \"lineId\": 1", "101, \"lineId\": 2");
        Map<?, ?> marks = (Map<?, ?>) field(frag, "marks");
        waitFor(() -> marker(marks.get(0), "bus") != null && marker(marks.get(0), "bus").isVisible());
    }

    static String line(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_line)).getText().toString();
    }

    static void assertRow(View row, String name, int color, int sexIcon) {
        TextView tv = row.findViewById(R.id.tv_name);
        assertEquals(name, tv.getText().toString());
        assertEquals(row.getResources().getColor(color), tv.getCurrentTextColor());
        assertEquals(sexIcon, shadowOf(((ImageView) row.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
    }

    static void assertMarker(Marker m, String title, double lat, double lng) {
        assertEquals(title, m.getTitle());
        // Positions are compared within 1e-6 degrees, the same tolerance as trackPoint.
        assertEquals(lat, m.getPosition().latitude, 1e-6);
        assertEquals(lng, m.getPosition().longitude, 1e-6);
    }

    /** Index of the position on the seed's track, or -1. */
    static int trackPoint(LatLng p) {
        // A null position skips every match and returns -1, as does (0, 0); (31.2315, 121.4712)
        // returns 1.
        for (int i = 0; i < TRACK.length; i++)
            if (p != null && Math.abs(p.latitude - TRACK[i][0]) < 1e-6 && Math.abs(p.longitude - TRACK[i][1]) < 1e-6) return i;
        return -1;
    }

    static Marker marker(Object o, String name) {
        return (Marker) field(o, name);
    }

    /** The fragments keep their markers in private fields: read them there. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the runtime class's own fields, not inherited ones.
            // Any reflective failure becomes an AssertionError so the test fails.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
