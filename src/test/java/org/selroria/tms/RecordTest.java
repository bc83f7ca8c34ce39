/*
 * Checks the ride record list on the records tab: each of five records sits under a header for its
 * day, its row shows time, student name and address, and tapping it opens the map only when the
 * record has a position. Each row is checked against its own JSON item from the adapter, so the
 * order of the records is not fixed by the test, and record ids 1, 2 and 5 pick out the special
 * cases. text reads a TextView's text by id and other tests reuse it.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Ride records under a header per day; one with a position opens on the map. */
public class RecordTest extends AppTest {
    /**
     * The tall screen qualifier lets all five rows be laid out at once, which getListChildAt(i)
     * for i up to 4 needs.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void recordsUnderDayHeadersOpenOnTheMap() {
        MainActivity main = MessageTest.loginAt(R.id.tab_record);
        waitFor(() -> main.findViewById(R.id.lv_record) != null);
        StickyListHeadersListView lv = main.findViewById(R.id.lv_record);
        waitFor(() -> lv.getAdapter() != null && lv.getListChildCount() == 5);
        StickyListHeadersAdapter a = lv.getAdapter();
        int withPosition = -1, without = -1;
        for (int i = 0; i < 5; i++) {
            JSONObject r = (JSONObject) a.getItem(i);
            Date at = new Date(r.optLong("time"));
            String day = new SimpleDateFormat("yyyy-MM-dd").format(at);
            View header = a.getHeaderView(i, null, lv.getWrappedList());
            assertEquals(day, ((TextView) header.findViewById(R.id.tv_title)).getText().toString());
            if (i > 0) {
                String before = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((JSONObject) a.getItem(i - 1)).optLong("time")));
                // A record must share the header id of the one before exactly when both fall on
                // the same day; comparing two booleans checks both directions at once.
                assertEquals(day.equals(before), a.getHeaderId(i) == a.getHeaderId(i - 1));
            }
            View row = lv.getListChildAt(i);
            assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(at), text(row, R.id.tv_time));
            assertEquals(r.optInt("studentId") == 1 ? "Li Xiao" : "Li Mei", text(row, R.id.tv_name));
            // a record without an address shows its station
            assertEquals(r.optInt("id") == 2 ? "Oak Street (Oak Garden)" : r.optString("address"), text(row, R.id.tv_rollno));
            if (r.optInt("id") == 1) withPosition = i;
            if (r.optInt("id") == 5) without = i;
        }

        // Record 5 has no position, so tapping it must start nothing.
        lv.getWrappedList().performItemClick(lv.getListChildAt(without), without, without);
        assertNull(shadowOf(main).getNextStartedActivity());

        lv.getWrappedList().performItemClick(lv.getListChildAt(withPosition), withPosition, withPosition);
        RecordMapActivity map = next(main, RecordMapActivity.class);
        assertEquals("Li Xiao", text(map.getWindow().getDecorView(), R.id.tv_title));
        AMap amap = ((MapView) map.findViewById(R.id.map)).getMap();
        amap.moveCamera(CameraUpdateFactory.zoomTo(10)); // zoomed out, all three markers are on screen
        waitFor(() -> amap.getMapScreenMarkers().size() == 3);
        // The map must show the student's marker, titled with name and line, and one marker for
        // each of the two stops.
        Set<String> titles = new HashSet<>();
        for (Marker m : amap.getMapScreenMarkers()) titles.add(m.getTitle());
        assertTrue(titles.contains("Li Xiao\nLine: Line 1"));
        assertTrue(titles.contains("Stop: Hillside School"));
        assertTrue(titles.contains("Stop: Oak Street"));
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if none is found under parent.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
