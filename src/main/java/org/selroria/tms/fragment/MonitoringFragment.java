/*
 * Shows a map with the current student's home, school and bus. While the fragment is resumed it
 * polls the bus position every 10 seconds. lineStatus and curStudent are static and are set
 * through the setters. lineStatus must be set before the view is created, because the markers are
 * built from it and it is read without a null check. Each poll calls Api.GetLineStatus and stores
 * the answer back into lineStatus. If a route is running, a second call to Api.GetRealtime moves
 * the bus marker and the camera; otherwise the bus is hidden and an alert is shown. The MapView's
 * lifecycle calls are forwarded from the fragment's own callbacks.
 */
package org.selroria.tms.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selroria.tms.R;
import org.selroria.tms.WpopActivity;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/**
 * Also supplies the info window for the bus marker and leaves marker clicks to the map's default
 * handling.
 */
public class MonitoringFragment extends Fragment implements AMap.OnMarkerClickListener, // 添加Marker点击事件回调
        AMap.InfoWindowAdapter {
    private MapView mMapView;
    private AMap mAMap;
    private Marker markerhome;
    private Marker markerschool;
    private Marker markerBus;
    /**
     * Static, so every instance shares these values and they outlive the fragment and its views;
     * the setters write them and the poll overwrites lineStatus.
     */
    private static JSONObject lineStatus;
    private static JSONObject curStudent;
    private int curLine;
    /**
     * A new Timer is made on each resume and cancelled on each pause, since a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer;

    public void setLineStatus(JSONObject lineStatus_){
        lineStatus = lineStatus_;
    }

    public void setCurStudent(JSONObject curStudent_) {curStudent = curStudent_; }

    /**
     * Image button in the activity's layout that opens WpopActivity.
     */
    ImageButton op;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.main_map, container, false);
        mMapView = contentView.findViewById(R.id.map);
        // The MapView needs the saved state passed through onCreate before its map is used.
        mMapView.onCreate(savedInstanceState);
        op = getActivity().findViewById(R.id.imb_bodyt);
        op.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), WpopActivity.class);
                getActivity().startActivity(it);
            }
        });

        // Markers and the track are added whenever this view brings a new map: the first time, and
        // again when the view is made anew (the old markers were on the old view's map).
        if (mAMap != mMapView.getMap()) {
            mAMap = mMapView.getMap();
            mAMap.setInfoWindowAdapter(this);
            // A language starting with "zh", such as "zh_CN", gets the Chinese map; anything else
            // gets English.
            mAMap.setMapLanguage(Config.LANGUAGE.startsWith("zh")?"zh_cn":"en");
            mAMap.getUiSettings().setZoomControlsEnabled(true);
            mAMap.getUiSettings().setZoomGesturesEnabled(true);
            setUpMap();
        }

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private void setUpMap(){
        mAMap.setOnMarkerClickListener(this);


        // Markers are placed first. The trace comes later, when its asynchronous request answers.
        addMarkersToMap();
        addVehicleTraceToMap();
    }




    @Override
    public void onDestroyView() {
        // The map belongs to the view, so it is destroyed with the view rather than with the
        // fragment.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        timer.cancel();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // The task runs on the timer's own thread, first at once (delay 0) and then every 10000
        // ms.
        timer = new Timer("monitor-bus-refresh");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // optInt gives 0 for a missing id, so a student without an id is never polled.
                if( curStudent == null|| curStudent.optInt("id") < 1){
                    return;
                }
                Api.GetLineStatus(curStudent.optString("compus"),
                        String.valueOf(curStudent.optInt("id")),
                        String.valueOf(curStudent.optInt("lineId")),
                        String.valueOf(curStudent.optInt("stationId")),
                        new Api.IListener() {
                            @Override
                            public void onResult(boolean success, String error, Object data) {
                                // The fragment may have been detached while the request was in
                                // flight, and getActivity would then be null.
                                if( isAdded() == false )
                                    return;
                                if( success ) {
                                    final JSONObject status = (JSONObject)data;
                                    // Storing the latest status lets getInfoWindow show the
                                    // current line and commander.
                                    lineStatus = status;
                                    // No route is running when "rid" is missing or 0, or when
                                    // "line" is missing or null. While that holds, the alert is
                                    // shown again on each poll.
                                    if( !status.has("rid") || status.optInt("rid") == 0|| !status.has("line") || status.optJSONObject("line") == null) {
                                        // 车辆不在运行状态
                                        if(markerBus != null){
                                            markerBus.setVisible(false);
                                        }
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.alert_notonbus_title)
                                                .setMessage(R.string.alert_notonbus_msg)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    } else {
                                        Api.GetRealtime(String.valueOf(status.optInt("rid")), new Api.IListener() {
                                            @Override
                                            public void onResult(boolean success, String error, Object data) {
                                                if( isAdded() == false )
                                                    return;
                                                if (success) {
                                                    final JSONObject curPos = (JSONObject) data;
                                                    markerBus.setPosition(new LatLng(curPos.optDouble("latitude"), curPos.optDouble("longitude")));
                                                    if(status.optJSONObject("line") != null ) {
                                                        markerBus.setTitle(getString(R.string.map_maker_bus_line, status.optJSONObject("line").optString("name")));
                                                    }
                                                    // The commander is set only when the field is
                                                    // present and not JSON null.
                                                    if( !status.isNull("commander")){
                                                        markerBus.setSnippet(getString(R.string.map_maker_commander,
                                                                status.optJSONObject("commander").optString("name"),
                                                                status.optJSONObject("commander").optString("phone")
                                                                ));
                                                    }
                                                    if( !markerBus.isVisible()){
                                                        markerBus.setVisible(true);
                                                    }
                                                    // Showing the window calls getInfoWindow, which
                                                    // builds its text from the lineStatus stored above.
                                                    markerBus.showInfoWindow();
                                                    mAMap.animateCamera(CameraUpdateFactory.changeLatLng(markerBus.getPosition()));
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Falls back to a generic server error string when the request
                                    // gives no message.
                                    error = error == null ? getActivity().getString(R.string.server_error) : error;
                                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        }, 0, 10000);
    }

    /**
     * 让marker从上方100像素处弹跳落回原位置
     */
    public void jumpPoint(final Marker marker) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mAMap.getProjection();
        // The marker moves while it jumps, so its resting place is kept here.
        final LatLng markerLatLng = marker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        // The start point is the marker's screen position moved 100 pixels up, converted back to
        // map coordinates.
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1500;
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // Blends the start and rest positions: t = 0 puts the marker at the raised start,
                // and t = 1 puts it at rest. The bounce interpolator makes t rise and fall back on
                // its way to 1 over the 1500 ms.
                double lng = t * markerLatLng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                mAMap.invalidate();
                // A new frame is posted every 16 ms until the interpolated value reaches 1.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
    /**
     * Home and school markers are added only when lineStatus has those objects. The bus marker is
     * always added, hidden and without a position, until a poll places it. The camera ends at home
     * with zoom 15, tilt 30 and bearing 0 when home exists.
     */
    private void addMarkersToMap() {
        JSONObject obj = lineStatus.optJSONObject("home");
        if( obj != null){
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(new LatLng(obj.optDouble("latitude"), obj.optDouble("longitude")));
            markerOption.title(getString(R.string.map_markre_location, obj.optString("name")))
                    .snippet(getString(R.string.map_markre_hometip, obj.optString("compund"), obj.optString("address")));
            markerOption.draggable(false);
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_home));
            markerOption.anchor(0.5f, 0.5f);
            markerhome = mAMap.addMarker(markerOption);
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(markerhome.getPosition()));
        }
        obj = lineStatus.optJSONObject("school");
        if( obj != null){
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(new LatLng(obj.optDouble("latitude"), obj.optDouble("longitude")));
            markerOption.title(getString(R.string.map_markre_location, obj.optString("name")))
                    .snippet(getString(R.string.map_markre_hometip, obj.optString("compund"), obj.optString("address")));
            markerOption.draggable(false);
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_school));
            markerOption.anchor(0.5f, 0.5f);
            markerschool = mAMap.addMarker(markerOption);
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(markerschool.getPosition()));
        }

        MarkerOptions markerOption = new MarkerOptions();
        if (lineStatus.optJSONObject("line") != null ) {
            markerOption.title(getString(R.string.map_maker_bus_line, lineStatus.optJSONObject("line").optString("name")));
        }
        markerOption.draggable(false);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
        markerOption.anchor(0.5f, 0.5f);
        markerOption.visible(false);
        if( !lineStatus.isNull("commander")){
            markerOption.snippet(getString(R.string.map_maker_commander,
                    lineStatus.optJSONObject("commander").optString("name"),
                    lineStatus.optJSONObject("commander").optString("phone")
            ));
        }
        markerBus = mAMap.addMarker(markerOption);

        if( markerhome != null){
            // moveCamera jumps straight to home, replacing the animated moves made above.
            mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(markerhome.getPosition(), 15, 30, 0)));
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here leaves the library's default contents for markers whose
        // getInfoWindow is null.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Only the bus marker gets a custom window; home and school return null and get the
        // default title and snippet.
        if(marker.getId().equals(markerBus.getId())) {
            TextView info = new TextView(getActivity());
            // Linkify.ALL makes the commander's phone number in the text tappable.
            info.setAutoLinkMask(Linkify.ALL);
            // Without a line, the window is an empty TextView.
            if( lineStatus.optJSONObject("line") != null) {
                String infoString = getString(R.string.map_maker_bus_line, lineStatus.optJSONObject("line").optString("name"));
                if( !lineStatus.isNull("commander")){
                    infoString +="\n"+ getString(R.string.map_maker_commander,
                            lineStatus.optJSONObject("commander").optString("name"),
                            lineStatus.optJSONObject("commander").optString("phone")
                    );
                }
                info.setText(infoString);
            }
            return info;
        }
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default click handling, so the info window still opens.
        return false;
    }

    public void addVehicleTraceToMap() {
        // The trace is requested only with a non-zero rid and only when markers are set up for a
        // new map, not on each poll.
        if( lineStatus.has("rid") && lineStatus.optInt("rid") != 0) {
            Api.GetVehicleTrack(String.valueOf(lineStatus.optInt("rid")), new Api.IListener() {
                @Override
                public void onResult(boolean success, String error, Object data) {
                    if( success && data != null){
                        JSONObject res = (JSONObject)data;
                        try {
                            // "track" holds a string that is itself a JSON array of points with
                            // "lat" and "lng". It is parsed here, and a parse failure draws
                            // nothing.
                            JSONArray track = new JSONArray(res.getString("track"));
                            addVehicleTrack(track, Color.RED);
                        }catch(JSONException e){

                        }
                    }
                }
            });
        }
    }
    private void addVehicleTrack(JSONArray data, int color){
        // A line needs at least two points, so a track of zero or one point is skipped.
        if(data.length() > 1) {
            ArrayList<LatLng> points = new ArrayList<>();
            for(int i=0;i<data.length();++i){
                JSONObject pc = data.optJSONObject(i);
                points.add(new LatLng(pc.optDouble("lat"),pc.optDouble("lng")));
            }
            PolylineOptions options = new PolylineOptions()
                    .addAll(points)
                    .geodesic(true)
                    .color(color);
            mAMap.addPolyline(options);
        }
    }
}
