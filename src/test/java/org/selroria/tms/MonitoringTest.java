/*
 * Logs in, taps the first student on the list and checks the bus-watching map. It covers the home,
 * school and bus markers, the bus being placed again on its track by the next poll, and a marker's
 * jump animation. It also checks that markers reach a new map after the fragment's view is
 * rebuilt, and that Back during a pending position request still returns to the students list.
 * Marker, field and track lookups come from AllStudentsTest. content() tells which fragment fills
 * the content frame.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.selroria.tms.AllStudentsTest.assertMarker;
import static org.selroria.tms.AllStudentsTest.field;
import static org.selroria.tms.AllStudentsTest.marker;
import static org.selroria.tms.AllStudentsTest.trackPoint;

import android.widget.LinearLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import java.time.Duration;

import org.junit.Test;
import org.selroria.tms.fragment.AllStudentsFragment;
import org.selroria.tms.fragment.MonitoringFragment;

/** Tap the student on a bus to watch that bus; Back returns to the list. */
public class MonitoringTest extends AppTest {
    @Test
    public void watchesTheBusAndReturns() {
        final MainActivity main = login();
        final LinearLayout list = main.findViewById(R.id.l_content);
        // Both student rows, and the text of the first row, must be in place before the tap.
        waitFor(() -> list.getChildCount() == 2 && AllStudentsTest.line(list, 0).length() > 0);
        list.getChildAt(0).performClick();
        waitFor(() -> content(main) instanceof MonitoringFragment);
        MonitoringFragment frag = (MonitoringFragment) content(main);
        assertMarker(marker(frag, "markerhome"), "Stop: Oak Street", 31.2300, 121.4700);
        assertMarker(marker(frag, "markerschool"), "Stop: Hillside School", 31.2400, 121.4800);
        final Marker bus = marker(frag, "markerBus");
        waitFor(() -> bus.isVisible());
        assertEquals("Line: Line 1", bus.getTitle());
        assertEquals("Bus mother: Wang Fang 13900000011", bus.getSnippet());
        // the bus is on its track and placed again by the next poll (every 10 s)
        assertTrue(trackPoint(bus.getPosition()) >= 0);
        // The bus is moved off its track by hand. The 15-second limit of waitFor covers one
        // 10-second poll, which has to put the bus back on a track point.
        bus.setPosition(new LatLng(0, 0));
        waitFor(() -> trackPoint(bus.getPosition()) >= 0);
        // a marker jumps and falls back to its place
        Marker home = marker(frag, "markerhome");
        frag.jumpPoint(home);
        // Two seconds of looper time let the jump finish. The marker ends at the latitude it
        // started from, 31.2300 within 1e-4.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(31.2300, home.getPosition().latitude, 1e-4);

        // the view is made again: its new map gets the markers
        main.getSupportFragmentManager().beginTransaction().detach(frag).commitNow();
        // Detaching and attaching destroys the fragment's view and creates it again, so the
        // markers have to be added to the map of the new MapView.
        main.getSupportFragmentManager().beginTransaction().attach(frag).commitNow();
        AMap map = ((MapView) frag.getView().findViewById(R.id.map)).getMap();
        waitFor(() -> map.getMapScreenMarkers().contains(marker(frag, "markerhome")));
        // Back while the bus position is asked for
        Object status = field(frag, "lineStatus");
        // Waiting until lineStatus holds a new object times Back to the moment the fragment has
        // moved on to its next request. The list must still come back with both students.
        waitFor(() -> field(frag, "lineStatus") != status);
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> content(main) instanceof AllStudentsFragment);
        final LinearLayout again = main.findViewById(R.id.l_content);
        waitFor(() -> again.getChildCount() == 2);
    }

    static Object content(MainActivity main) {
        // The fragment in flayout_content shows which screen the main activity is on.
        return main.getSupportFragmentManager().findFragmentById(R.id.flayout_content);
    }
}
