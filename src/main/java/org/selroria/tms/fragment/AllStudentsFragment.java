/*
 * Shows the logged-in user's students as a list and follows their school buses on an AMap map.
 * onResume loads the students and fills the list through refreshStudent, then starts a chain of
 * TimerRefresh passes on a Timer that asks the server for each student's line status about every
 * ten seconds. onPause cancels the timer, which ends the chain. Replies are kept per list position
 * in shared state: lineMaps, marks (home, school and bus markers), and the address and line text
 * views. A student on a bus gets a track polyline and realtime bus positions, and tapping an
 * on-bus student opens MonitoringFragment.
 */
package org.selroria.tms.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selroria.libs.Utils;
import org.selroria.tms.MainActivity;
import org.selroria.tms.R;
import org.selroria.tms.WpopActivity;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/**
 * Acts as the map's info-window adapter, so getInfoWindow decides the window view for every marker
 * on mAMap.
 */
public class AllStudentsFragment extends Fragment implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

    private MapView mMapView;
    private AMap mAMap;
    /**
     * A button from the host activity's layout, not this fragment's. It is shown only while
     * Config.isBodytEnable or Config.isHealthFormEnable is true, and that rule is applied again in
     * refreshStudent and after settings reload.
     */
    ImageButton op;
    /**
     * The one down-swipe marker on the map. Each new down swipe of any student removes the
     * previous one, and while it exists MarkerSet does not move the camera to a home marker.
     */
    Marker mkDown;
    /**
     * Text view of the last custom info window built in getInfoWindow, so realtime callbacks can
     * rewrite an open window.
     */
    View tv_title;

    /**
     * Student array last shown by refreshStudent; indices match list rows. TimerRefresh polls only
     * while it is non-null.
     */
    private JSONArray studs;
    /**
     * Created in onResume and cancelled and set to null in onPause. The student-load callback
     * checks for null before scheduling on it.
     */
    private Timer timer;
    /**
     * Blocks further row taps while a line-status request from a tap is running. It is set back to
     * true on a null student, a not-on-bus reply or an error, and stays false once
     * MonitoringFragment replaces this fragment.
     */
    private boolean click = true;
    /**
     * Address and line text views of each row, in row order, so TimerRefresh can write to a
     * student's row by index.
     */
    private ArrayList<TextView> addrs = new ArrayList<>();
    private ArrayList<TextView> linenames = new ArrayList<>();
    /**
     * MarkerSet per student index. It is cleared only when a new map object appears, so markers
     * survive list refreshes.
     */
    private Map<Integer, MarkerSet> marks = new HashMap<>();
    /**
     * Track lines drawn in the current pass. Each TimerRefresh pass removes and clears them, and
     * access is synchronized on the list itself.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();

    /**
     * Nine track colors chosen by student index; rebuilt whenever a new map is set up.
     */
    private ArrayList<Integer> colorList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The map view's lifecycle is driven by hand: onCreate here, then onResume, onPause,
        // onSaveInstanceState and onDestroy from this fragment's callbacks.
        View root = inflater.inflate(R.layout.main_allstudent, container, false);

        mMapView = root.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);

        // The button belongs to the activity, so the activity layout must contain imb_bodyt or the
        // listener call throws.
        op = getActivity().findViewById(R.id.imb_bodyt);
        op.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WpopActivity.class);
                getActivity().startActivity(i);
            }
        });

        // Visible only while either config flag is on; otherwise GONE so it takes no space.
        if (Config.isBodytEnable() || Config.isHealthFormEnable()) {
            op.setVisibility(View.VISIBLE);
        } else {
            op.setVisibility(View.GONE);
        }

        // The map and the color list are set up whenever this view brings a new map. A recreated
        // view has a new map, so the markers of the old one are built again on it.
        if (mAMap != mMapView.getMap()) {
            mAMap = mMapView.getMap();
            marks.clear();
            mAMap.setInfoWindowAdapter(this);
            // Any language code starting with "zh" gets the Chinese map; every other one gets
            // English.
            mAMap.setMapLanguage(Config.LANGUAGE.startsWith("zh") ? "zh_cn" : "en");
            mAMap.getUiSettings().setZoomControlsEnabled(true);
            mAMap.getUiSettings().setZoomGesturesEnabled(true);

            colorList = new ArrayList<>();
            colorList.add(Color.argb(255, 255, 0, 0));
            colorList.add(Color.argb(255, 0, 0, 128));
            colorList.add(Color.argb(255, 0, 139, 0));
            colorList.add(Color.argb(255, 0, 0, 0));
            colorList.add(Color.argb(255, 75, 0, 130));
            colorList.add(Color.argb(225, 139, 0, 0));
            colorList.add(Color.argb(255, 142, 142, 142));
            colorList.add(Color.argb(255, 238, 238, 0));
            colorList.add(Color.argb(255, 178, 223, 238));
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map view saves its own state into the same bundle before the fragment does.
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed with the view. The next onCreateView gets a new map object, which
        // the mAMap check above detects.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        // Cancelling drops the scheduled pass. A pass already running then fails to reschedule,
        // and its catch swallows that. Setting timer to null stops a late student-load reply from
        // scheduling on a cancelled timer.
        timer.cancel();
        timer = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        // A cancelled Timer cannot take new tasks, so each resume builds a fresh one.
        timer = new Timer("monitor-bus-refresh");
        // Indeterminate and cancelable by the user; it is dismissed when the student load replies.
        final ProgressDialog dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, true);
        // Settings reload runs alongside the student load, and both update op's visibility when
        // they finish.
        reloadSetting();
        // The account is read from the "user" object of Config.User.
        Api.LoadStudents(Config.User.optJSONObject("user").optString("account"), new Api.IListener() {
            @Override
            public void onResult(boolean result, String msg, Object obj) {
                dlg.dismiss();
                // The dialog is dismissed first, so it closes even if the fragment has left its
                // activity meanwhile.
                if (!AllStudentsFragment.this.isAdded()) {
                    return;
                }
                if (result) {
                    JSONArray arr = (JSONArray) obj;
                    refreshStudent(arr);
                    // Scheduled for the current time, so the first pass runs at once; each pass
                    // then schedules the next.
                    if (timer != null) timer.schedule(new TimerRefresh(), new Date());
                } else {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        super.onResume();
    }

    /**
     * Line-status reply per student index. It is stored only when rid > 0 and never removed, so it
     * holds the last on-bus reply. The row tap, getInfoWindow and realtime callbacks read it.
     */
    private Map<Integer, JSONObject> lineMaps = new HashMap<>();

    /**
     * Turns a track array of {lat, lng} objects into one geodesic polyline. A line needs two
     * points, so a track of zero or one point draws nothing; three points give a three-vertex
     * line.
     */
    private void addVehicleTrack(JSONArray track, int iColor) {

        if (track.length() <= 1) {
            return;
        }

        ArrayList<LatLng> points = new ArrayList<>();
        for (int i = 0; i < track.length(); i++) {
            JSONObject pos = track.optJSONObject(i);
            points.add(new LatLng(pos.optDouble("lat"), pos.optDouble("lng")));
        }

        PolylineOptions options = new PolylineOptions().addAll(points).geodesic(true).color(iColor);
        Polyline polyline = mAMap.addPolyline(options);
        // Locked because TimerRefresh removes and clears this list from its own pass.
        synchronized (polylines) {
            polylines.add(polyline);
        }
    }

    /**
     * Rebuilds the list rows. Row i matches index i in studs, addrs and linenames, and later in
     * marks and lineMaps, so every index-keyed structure assumes the array order does not change
     * between passes.
     */
    private void refreshStudent(final JSONArray students) {
        if (!isAdded()) {
            return;
        }

        LinearLayout l_container = getView().findViewById(R.id.l_content);
        // Old rows and their text views are dropped before the null check, so a null array leaves
        // an empty list.
        l_container.removeAllViews();
        addrs.clear();
        linenames.clear();

        if (students == null) {
            return;
        }

        // Counts students whose bodyt flag is "1" but who have no bodytTime yet.
        int n_bodyt_no = 0;

        for (int i = 0; i < students.length(); i++) {
            final JSONObject student = students.optJSONObject(i);
            // Set inside the loop, so studs changes only when the array holds at least one
            // student.
            studs = students;
            // Captured so the tap callback can look up this row's cached line status.
            final int position = i;

            View item = getActivity().getLayoutInflater().inflate(R.layout.list_studentsel_item, null);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps until the previous tap's request has finished.
                    if (!click) {
                        return;
                    }

                    click = false;

                    if (student == null) {
                        click = true;
                        return;
                    }

                    final ProgressDialog prgDlg = ProgressDialog.show(getActivity(), null, getString(R.string.server_loading));
                    // Sends campus, student id, line id and station id as strings; optInt gives 0
                    // for missing ids.
                    Api.GetLineStatus(student.optString("compus"), String.valueOf(student.optInt("id")),
                            String.valueOf(student.optInt("lineId")), String.valueOf(student.optInt("stationId")),
                            new Api.IListener() {
                                @Override
                                public void onResult(boolean result, String msg, Object data) {
                                    if (!AllStudentsFragment.this.isAdded()) {
                                        return;
                                    }

                                    prgDlg.dismiss();

                                    if (result) {
                                        JSONObject json = (JSONObject) data;
                                        boolean on = false;
                                        // A reply without "rid" counts as not on the bus.
                                        if (json.has("rid")) {
                                            int rid = json.optInt("rid");
                                            if (rid != 0)  // 是否在车上的标志
                                                on = true;
                                        }

                                        // The activity is told a student was selected, and
                                        // MonitoringFragment replaces the content with this row's
                                        // cached line status. That entry is only present once a
                                        // TimerRefresh pass stored an on-bus reply for this index.
                                        // commitAllowingStateLoss lets the replacement go through
                                        // even if state was already saved before the reply came
                                        // back.
                                        if (on) {
                                            ((MainActivity) getActivity()).setSelect(true);
                                            MonitoringFragment frag = new MonitoringFragment();
                                            frag.setLineStatus(lineMaps.get(position));
                                            frag.setCurStudent(student);
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flayout_content, frag).commitAllowingStateLoss();
                                        } else {
                                            // Not on a bus: an alert explains it and taps are
                                            // allowed again.
                                            new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_notonbus_title).setMessage(R.string.alert_notonbus_msg)
                                                    .setPositiveButton(android.R.string.ok, null).show();
                                            click = true;
                                        }
                                    } else {
                                        // A failure without a message falls back to the generic
                                        // server error text.
                                        if (msg == null) {
                                            msg = getActivity().getString(R.string.server_error);
                                        }

                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                        click = true;
                                    }
                                }
                            });
                }
            });

            item.setClickable(true);
            item.setFocusable(true);

            // Photo URL is built from rollNo and photoSig. DiskCacheStrategy.ALL keeps both the
            // source and the resized image on disk.
            Glide.with(getActivity()).load(Api.GetPhotoUrl(student.optString("rollNo"), student.optString("photoSig")))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into((ImageView) item.findViewById(R.id.img_photo));

            // Sex code "1001" shows the boy icon and "1002" the girl icon; any other value hides
            // the icon but keeps its space.
            if (student.optString("sex").equals("1001")) ((ImageView) item.findViewById(R.id.iv_sex)).setImageResource(R.drawable.ic_boy);
            else if (student.optString("sex").equals("1002")) ((ImageView) item.findViewById(R.id.iv_sex)).setImageResource(R.drawable.ic_girl);
            else item.findViewById(R.id.iv_sex).setVisibility(View.INVISIBLE);

            ((TextView) item.findViewById(R.id.tv_name)).setText(student.optString("name"));
            // Missing bodyt defaults to "0". Only "1" (after trimming) enables the name coloring
            // below; other students get white names.
            String bodyt = student.optString("bodyt", "0");
            if (bodyt != null && bodyt.trim().equals("1")) {
                // yesno stays -1 when no bodytTime exists, so an unchecked student gets the
                // not-confirmed color. 0 gives the abnormal color, 1 the normal color, and any
                // other value the not-confirmed color.
                int yesno = -1;

                // The null fallback makes a missing bodytTime distinguishable from an empty one.
                if (student.optString("bodytTime", null) == null) {
                    n_bodyt_no += 1;
                } else {
                    yesno = student.optInt("yesno", -1);
                }

                if (yesno == 0) {
                    ((TextView) item.findViewById(R.id.tv_name)).setTextColor(getResources().getColor(R.color.bodyt_abnormal));
                } else if (yesno == 1) {
                    ((TextView) item.findViewById(R.id.tv_name)).setTextColor(getResources().getColor(R.color.bodyt_normal));
                } else {
                    ((TextView) item.findViewById(R.id.tv_name)).setTextColor(getResources().getColor(R.color.bodyt_notconfirm));
                }
            } else {
                ((TextView) item.findViewById(R.id.tv_name)).setTextColor(Color.WHITE);
            }

            // Added in row order; both texts start empty and are filled by TimerRefresh replies.
            addrs.add(item.findViewById(R.id.tv_address));
            linenames.add(item.findViewById(R.id.tv_line));

            ((TextView) item.findViewById(R.id.tv_address)).setText("");
            ((TextView) item.findViewById(R.id.tv_line)).setText("");

            final TextView tv_swipets = item.findViewById(R.id.tv_swipets);
            if (!student.isNull("lastSwipe")) {
                // the sign of lastSwipe tells boarding or leaving, its absolute value is in seconds
                long ts = student.optInt("lastSwipe");
                tv_swipets.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable((ts > 0) ? R.drawable.ic_up : R.drawable.ic_down), null, null, null);
                // Turns the signed seconds into positive milliseconds: -1500 becomes -1500 × -1000
                // = 1,500,000, and 1500 becomes 1500 × 1000 = 1,500,000.
                ts *= (ts < 0) ? -1000 : 1000;
                tv_swipets.setText(Utils.Date2String("HH:mm", ts));

                Calendar swipeTime = Calendar.getInstance();
                swipeTime.setTimeInMillis(ts);
                // Local midnight of today. Only swipes after it show their time; older ones are
                // hidden but keep their space.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                if (swipeTime.after(today))
                    tv_swipets.setVisibility(View.VISIBLE);
                else
                    tv_swipets.setVisibility(View.INVISIBLE);

            } else {
                tv_swipets.setVisibility(View.INVISIBLE);
            }

            // addView gives the row LinearLayout params, so the cast below holds; the 1 px bottom
            // margin separates rows.
            l_container.addView(item);
            ((LinearLayout.LayoutParams) item.getLayoutParams()).bottomMargin = 1;
        }

        // Hour of day from 0 to 23. The broadcast needs h of 6, 7 or 8: at 7:30 h = 7 qualifies,
        // at 9:00 h = 9 does not. It fires on every refreshStudent call that meets the rule.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Config.isBodytJump()) {
            if (n_bodyt_no > 0 && h > 5 && h < 9) {
                getActivity().sendBroadcast(new Intent("BROADCAST_HAS_BODYT_NOTCHECKED"));
            }
        }

        // Re-applied because settings may have changed since the view was created.
        if (Config.isBodytEnable() || Config.isHealthFormEnable()) {
            op.setVisibility(View.VISIBLE);
        } else {
            op.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads server settings at most once per 60 units of Utils.getCurrentTs. With a last load at
     * 1000, a call at 1030 gives 30 < 60 and returns; a call at 1060 reloads.
     */
    private void reloadSetting() {
        int nTs = Utils.getCurrentTs();
        if (nTs - Config.paramsLoadTs < 60) {
            return;
        }

        // The timestamp is stored before the request, so a failed request also blocks retries
        // until the window passes.
        Config.paramsLoadTs = nTs;
        Api.reloadSetting(new Api.IListener() {
            @Override
            public void onResult(boolean result, String msg, Object data) {
                if (result) {
                    try {
                        if (msg != null && msg.length() > 0) {
                            // The reply text is split by Utils.String2Map with "&" and "=" as
                            // separators into a string map for Config. An empty reply clears the
                            // params with null. Any exception is swallowed and a failed result
                            // leaves Config unchanged.
                            Config.setParamsMap(Utils.String2Map(msg, "&", "=", String.class, String.class, "", false));

                            // op is touched only while attached, since the reply may come after
                            // the fragment left.
                            if (AllStudentsFragment.this.isAdded()) {
                                if (Config.isBodytEnable() || Config.isHealthFormEnable()) {
                                    op.setVisibility(View.VISIBLE);
                                } else {
                                    op.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            Config.setParamsMap(null);
                        }
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * One polling pass, run on the Timer's own thread. It sends requests for every student and
     * schedules the next pass 10000 ms after sending them, not after their replies, so replies of
     * two passes can overlap.
     */
    private class TimerRefresh extends TimerTask {

        @Override
        public void run() {
            // With no student array the pass does nothing and does not reschedule, which ends the
            // chain until the next onResume.
            if (studs != null) {

                // Bus ids whose track was already requested in this pass, so students on the same
                // bus share one track request.
                final ArrayList<String> lineIds = new ArrayList<>();
                // Track callbacks add to polylines on the main thread.
                synchronized (polylines) {
                    // Every track of the last pass is removed before new ones are requested, so
                    // lines vanish until the track replies arrive.
                    final Iterator<Polyline> itr = polylines.iterator();
                    while (itr.hasNext()) {
                        final Polyline polyline = itr.next();
                        polyline.remove();
                    }
                    polylines.clear();
                }

                // One line-status request per student; replies can come back in any order and are
                // tied to their row by index.
                for (int i = 0; i < studs.length(); i++) {

                    final JSONObject student = studs.optJSONObject(i);
                    final int index = i;

                    Api.GetLineStatus(student.optString("compus"), String.valueOf(student.optInt("id")),
                            String.valueOf(student.optInt("lineId")), String.valueOf(student.optInt("stationId")),
                            new Api.IListener() {
                                @Override
                                public void onResult(boolean result, String msg, final Object data) {

                                    // Replies that arrive after the fragment left are dropped.
                                    if (!AllStudentsFragment.this.isAdded()) {
                                        return;
                                    }

                                    if (result) {
                                        // rid stays 0 when missing or not numeric, which counts as
                                        // not on a bus.
                                        int rid = 0;
                                        final JSONObject o = (JSONObject) data;

                                        if (o.has("rid")) {
                                            try {
                                                rid = o.optInt("rid", 0);
                                            } catch (Exception e) {}
                                        }

                                        // Only on-bus replies are cached, so the cache keeps the
                                        // last on-bus status of each index.
                                        if (rid > 0) {
                                            lineMaps.put(index, o);
                                        }

                                        // A MarkerSet is built only the first time an index gets a
                                        // reply. Later passes reuse it, so the home, school and
                                        // bus markers are added to the map only once. A student
                                        // not on a bus then gets the bus marker when boarding.
                                        MarkerSet mset = !marks.containsKey(index)
                                                ? new MarkerSet(o.optJSONObject("home"), o.optJSONObject("school"), o.optJSONObject("commander"), o)
                                                : marks.get(index);
                                        // For a student who had no bus marker, a MarkerSet with
                                        // null home and school builds just the bus marker. Because
                                        // home is null it also moves no camera, and only its bus
                                        // is kept.
                                        if (rid > 0 && mset.bus == null) mset.bus = new MarkerSet(null, null, o.optJSONObject("commander"), o).bus;
                                        marks.put(index, mset);

                                        // A "down" entry wins over "up". The address is taken from
                                        // "swipedown" and falls back to "down", and the marker
                                        // sits at the swipedown position with its time formatted
                                        // as the snippet.
                                        if (o.has("down")) {
                                            JSONObject swipeDown = o.optJSONObject("swipedown");
                                            String address = swipeDown.optString("address");
                                            JSONObject down = o.optJSONObject("down");
                                            if (address == null || address.isEmpty()) {
                                                address = down.optString("address");
                                            }
                                            MarkerOptions options = new MarkerOptions();
                                            options.position(new LatLng(swipeDown.optDouble("latitude"), swipeDown.optDouble("longitude")));
                                            options.title(getString(R.string.map_maker_bus_line, o.optJSONObject("line").optString("name")));
                                            options.snippet(String.format("%s\n%s",
                                                    Utils.Date2String("yyyy-MM-dd HH:mm", swipeDown.optLong("time")),
                                                    getString(R.string.map_maker_address, address)));
                                            options.draggable(false);
                                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
                                            options.anchor(0.5F, 0.5F);
                                            // Only one down-swipe marker exists at a time across
                                            // all students.
                                            if (mkDown != null) mkDown.remove();
                                            mkDown = mAMap.addMarker(options);

                                            addrs.get(index).setText(address);
                                            linenames.get(index).setText(String.format("%s %s", getString(R.string.str_line_name), o.optJSONObject("line").optString("name")));
                                            // Camera jumps to the down point at zoom 15, tilt 30,
                                            // bearing 0.
                                            mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(options.getPosition(), 15, 30, 0)));
                                        } else if (o.has("up")) {
                                            JSONObject swipeUp = o.optJSONObject("swipeup");
                                            String address = swipeUp.optString("address");
                                            JSONObject mkUp = o.optJSONObject("up");
                                            if (address == null || address.isEmpty()) {
                                                address = mkUp.optString("address");
                                            }
                                            addrs.get(index).setText(address);
                                            linenames.get(index).setText(
                                                    (data == null || o.optJSONObject("line") == null)
                                                            ? ""
                                                            : String.format("%s %s", getString(R.string.str_line_name), o.optJSONObject("line").optString("name")));
                                        }

                                        if (rid > 0) {
                                            // The bus id as a string serves both as the request
                                            // key and as the entry in lineIds.
                                            final String sRid = String.valueOf(rid);
                                            if (lineIds.indexOf(sRid) < 0) {
                                                lineIds.add(sRid);
                                                Api.GetVehicleTrack(String.valueOf(rid), new Api.IListener() {
                                                    @Override
                                                    public void onResult(boolean result, String msg, Object data) {
                                                        if (result && data != null) {
                                                            JSONObject json = (JSONObject) data;
                                                            try {
                                                                // The reply's "track" field is itself a JSON string
                                                                // and is parsed into the array of points.
                                                                JSONArray track = new JSONArray(json.getString("track"));
                                                                // The color is picked by student index. colorList
                                                                // holds 9 entries, so index 9 and above reuse
                                                                // them from the first.
                                                                addVehicleTrack(track, colorList.get(index % colorList.size()));
                                                            } catch (JSONException e) {}
                                                        }
                                                    }
                                                });
                                            }

                                            // Final copy of the marker set for the realtime
                                            // callback.
                                            final MarkerSet finalMset = mset;
                                            // Each pass asks for the live position of every on-bus
                                            // student's bus.
                                            Api.GetRealtime(String.valueOf(rid), new Api.IListener() {
                                                @Override
                                                public void onResult(boolean ok, String message, Object realtime) {
                                                    if (!AllStudentsFragment.this.isAdded()) {
                                                        return;
                                                    }

                                                    if (!ok) {
                                                        return;
                                                    }

                                                    // Refreshes the row's line name from the line-status
                                                    // reply captured by this callback.
                                                    if (data != null && o.optJSONObject("line") != null) {
                                                        linenames.get(index).setText(String.format("%s %s", getString(R.string.str_line_name), o.optJSONObject("line").optString("name")));
                                                    }

                                                    JSONObject json = (JSONObject) realtime;

                                                    // Without a bus marker or a position reply, the
                                                    // marker, info window and camera stay as they were.
                                                    if (finalMset.bus == null || json == null) {
                                                        return;
                                                    }

                                                    // The bus marker follows the reply's latitude and
                                                    // longitude.
                                                    finalMset.bus.setPosition(new LatLng(json.optDouble("latitude"), json.optDouble("longitude")));
                                                    if (finalMset.bus != null && data != null && o.optJSONObject("line") != null) {
                                                        linenames.get(index).setText(String.format("%s %s", getString(R.string.str_line_name),
                                                                o.optJSONObject("line").optString("name")));

                                                        // Builds the same line and commander text as
                                                        // getInfoWindow, from the cached on-bus status of
                                                        // this index.
                                                        JSONObject lineMap = lineMaps.get(index);
                                                        String str = getString(R.string.map_maker_bus_line, lineMap.optJSONObject("line").optString("name"));
                                                        if (!lineMap.isNull("commander")) {
                                                            str += "\n" + getString(R.string.map_maker_commander, lineMap.optJSONObject("commander").optString("name"), lineMap.optJSONObject("commander").optString("phone"));
                                                        }

                                                        // tv_title holds the text view of the last info window
                                                        // built in getInfoWindow. Rewriting its text keeps an
                                                        // open window in step with the line and commander data.
                                                        if (tv_title != null) {
                                                            ((TextView) tv_title).setText(str);
                                                        }
                                                    }
                                                    // On the first position the hidden bus marker is
                                                    // shown and its window opened; later passes only
                                                    // move it.
                                                    if (!finalMset.bus.isVisible()) {
                                                        finalMset.bus.setVisible(true);
                                                        finalMset.bus.showInfoWindow();
                                                    }
                                                    // The camera follows every bus reply, so with
                                                    // several students on buses the latest reply decides
                                                    // the view.
                                                    mAMap.animateCamera(CameraUpdateFactory.changeLatLng(finalMset.bus.getPosition()));
                                                }
                                            });
                                        } else {
                                            // Off the bus: the marker is hidden but kept in its
                                            // MarkerSet, and shown again by a later realtime reply
                                            // once rid > 0.
                                            if (mset.bus != null && mset.bus.isVisible()) {
                                                mset.bus.setVisible(false);
                                            }
                                        }
                                    } else {
                                        // A failure without a message falls back to the generic
                                        // server error text.
                                        if (msg == null) {
                                            msg = getActivity().getString(R.string.server_error);
                                        }
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
                // Runs once the requests are sent, whatever their outcome.
                try {
                    // schedule the next refresh; fails once the timer has been cancelled
                    timer.schedule(new TimerRefresh(), 10000L);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Markers of one student, built once in the constructor. h is the home object, s the school
     * object, c the commander object and l the whole line-status reply.
     */
    class MarkerSet {
        Marker home;
        Marker school;
        Marker bus;

        public MarkerSet(JSONObject h, JSONObject s, JSONObject c, JSONObject l) {
            if (h != null){
                MarkerOptions options = new MarkerOptions();
                // Home and school markers both use the hometip text built from "compund" and
                // "address".
                options.position(new LatLng(h.optDouble("latitude"), h.optDouble("longitude")));
                options.title(getString(R.string.map_markre_location, h.optString("name"))).snippet(getString(R.string.map_markre_hometip,
                        h.optString("compund"), h.optString("address")));
                options.draggable(false);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_home));
                options.anchor(0.5F, 0.5F);
                home = mAMap.addMarker(options);

                // Camera pans to home, then to school if present.
                mAMap.animateCamera(CameraUpdateFactory.changeLatLng(home.getPosition()));
            }

            if (s != null) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(s.optDouble("latitude"), s.optDouble("longitude")));
                options.title(getString(R.string.map_markre_location, s.optString("name"))).snippet(getString(R.string.map_markre_hometip,
                        s.optString("compund"), s.optString("address")));
                options.draggable(false);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_school));
                options.anchor(0.5F, 0.5F);
                school = mAMap.addMarker(options);

                mAMap.animateCamera(CameraUpdateFactory.changeLatLng(school.getPosition()));
            }

            // The bus marker is added only for a non-zero rid. It starts hidden with no position
            // and waits for the first realtime reply; the title needs a "line" object.
            if (l.optInt("rid") != 0) {
                MarkerOptions options = new MarkerOptions();
                if (!l.isNull("line")) {
                    options.title(getString(R.string.map_maker_bus_line, l.optJSONObject("line").optString("name")));
                }
                options.draggable(false);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
                options.anchor(0.5F, 0.5F);
                options.visible(false);

                // The snippet is set only when the reply has a commander; both callers pass that
                // reply's commander as c.
                if (!l.isNull("commander")) {
                    options.snippet(getString(R.string.map_maker_commander, c.optString("name"), c.optString("phone")));
                }

                bus = mAMap.addMarker(options);
            }
            // Fixes the first view on home at zoom 15, tilt 30 unless a down-swipe marker already
            // holds the camera.
            if (home != null && mkDown == null) {
                mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(home.getPosition(), 15, 30, 0)));
            }
        }
    }

    private void setUpMap() {}

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // The down-swipe marker uses the record layout with a down icon. Its title view is
        // remembered in tv_title.
        if (marker.equals(mkDown)) {
            // Uses the record layout with the marker's title and snippet, and the up icon slot
            // shows a down icon.
            View window = getActivity().getLayoutInflater().inflate(R.layout.window_recordmap, null);
            ((TextView) window.findViewById(R.id.tv_title)).setText(marker.getTitle());
            ((TextView) window.findViewById(R.id.tv_descr)).setText(marker.getSnippet());
            ((ImageView) window.findViewById(R.id.iv_up)).setImageResource(R.drawable.ic_down);
            tv_title = window.findViewById(R.id.tv_title);

            return window;
        }

        // Finds which student owns the marker by comparing bus marker ids; the cost grows with the
        // number of students.
        for (int i : marks.keySet()) {
            MarkerSet ms = marks.get(i);
            if (ms.bus != null && ms.bus.getId().equals(marker.getId())) {
                TextView tv = new TextView(getActivity());
                // Linkify.ALL turns the commander's phone number into a tappable link.
                tv.setAutoLinkMask(Linkify.ALL);

                // If the cached status has no "line", the window shows an empty text view.
                JSONObject lineMap = lineMaps.get(i);
                if (lineMap.optJSONObject("line") != null) {
                    String str = getString(R.string.map_maker_bus_line, lineMap.optJSONObject("line").optString("name"));
                    if (!lineMap.isNull("commander")) {
                        str += "\n" + getString(R.string.map_maker_commander, lineMap.optJSONObject("commander").optString("name"), lineMap.optJSONObject("commander").optString("phone"));
                    }
                    tv.setText(str);
                }

                // Remembered so realtime replies can rewrite this open window.
                tv_title = tv;
                return tv;
            }
        }

        // Home, school and any other marker get no custom window from either adapter method.
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
