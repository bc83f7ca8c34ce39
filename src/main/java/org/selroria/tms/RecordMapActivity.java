/*
 * Shows where a bus record was made on an AMap 2D map, together with the school and, when present,
 * the home of the student. Two intent extras carry JSON strings: the record supplies the bus
 * position, line name, time and up flag, and the student supplies the ids sent to
 * Api.GetLineStatus. That call's result adds the school marker and an optional home marker. Only
 * the bus marker gets the custom info window.
 */
package org.selroria.tms;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import org.json.JSONObject;
import org.selroria.libs.Utils;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

public class RecordMapActivity extends BaseActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
    /**
     * Intent extra keys whose values are JSON object strings, parsed in onCreate.
     */
    public static final String EX_OBJ = "object";
    public static final String EX_STU = "student";

    /**
     * Kept so getInfoWindow can tell the bus marker from the school and home markers.
     */
    Marker busMarker;
    /**
     * Taken from the record's "up" flag; it selects the up or down icon in the info window.
     */
    boolean up;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordmap);

        JSONObject robj = null;
        JSONObject sobj = null;
        // Each extra is parsed separately; a parse failure leaves that object null.
        try {
            robj = new JSONObject(getIntent().getStringExtra(EX_OBJ));
        } catch (Exception ex) {
        }
        try {
            sobj = new JSONObject(getIntent().getStringExtra(EX_STU));
        } catch (Exception ex) {
        }
        ((TextView) findViewById(R.id.tv_title)).setText(sobj.optString("name"));

        up = robj.optBoolean("up");
        MapView mapView = findViewById(R.id.map);
        // The MapView must receive the activity's onCreate before getMap() is used.
        mapView.onCreate(savedInstanceState);

        final AMap mAMap = mapView.getMap();
        mAMap.setInfoWindowAdapter(this);
        mAMap.setMapLanguage(Config.LANGUAGE);//非中文环境 使用英文
        mAMap.getUiSettings().setZoomControlsEnabled(true);
        mAMap.getUiSettings().setZoomGesturesEnabled(true);
        mAMap.setOnMarkerClickListener(this);

        MarkerOptions mk = new MarkerOptions();
        mk.position(new LatLng(robj.optDouble("latitude"), robj.optDouble("longitude")));
        // The title has two lines, the student name and the bus line label. The snippet formats
        // the record's millisecond time as yyyy-MM-dd HH:mm.
        mk.title(sobj.optString("name") + "\n" + getString(R.string.map_maker_bus_line, robj.optString("lineName")))
                .snippet(Utils.Date2String("yyyy-MM-dd HH:mm", robj.optLong("time")));
        mk.draggable(false);
        mk.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
        busMarker = mAMap.addMarker(mk);


        // Centres on the bus at zoom 15 with a 30 degree tilt and north-up bearing.
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mk.getPosition(), 15F, 30, 0)));

        // The student's ids are sent as strings; optInt yields 0 for a missing key, so a missing
        // id is sent as "0".
        Api.GetLineStatus(sobj.optString("compus"), String.valueOf(sobj.optInt("id")), String.valueOf(sobj.optInt("lineId")), String.valueOf(sobj.optInt("stationId")), new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object extend) {
                // On failure the map keeps only the bus marker.
                if (!success) return;
                JSONObject jobj = (JSONObject) extend;
                JSONObject school = jobj.optJSONObject("school");
                JSONObject home = jobj.optJSONObject("home");

                MarkerOptions mk = new MarkerOptions();
                mk.position(new LatLng(school.optDouble("latitude"), school.optDouble("longitude")));
                // The school marker uses the same title and snippet formats as the home marker.
                mk.title(getString(R.string.map_markre_location, school.optString("name")))
                        .snippet(getString(R.string.map_markre_hometip, school.optString("compund"), school.optString("address")));
                mk.draggable(false);
                mk.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_school));
                mAMap.addMarker(mk);

                // Home is optional in the response; school is used without a null check.
                if (home != null) {
                    MarkerOptions hmk = new MarkerOptions();
                    hmk.position(new LatLng(home.optDouble("latitude"), home.optDouble("longitude")));
                    hmk.title(getString(R.string.map_markre_location, home.optString("name")))
                            .snippet(getString(R.string.map_markre_hometip, home.optString("compund"), home.optString("address")));
                    hmk.draggable(false);
                    hmk.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_home));
                    mAMap.addMarker(hmk);
                }
            }
        });

    }

    public void onBackClicked(View view) {
        finish();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map's default click handling run, so the info window still
        // opens.
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null for any other marker makes the map fall back to getInfoContents, which
        // also returns null, so those markers get the default window.
        if (!busMarker.equals(marker)) return null;
        View infoView = getLayoutInflater().inflate(R.layout.window_recordmap, null);
        ((TextView) infoView.findViewById(R.id.tv_title)).setText(marker.getTitle());
        ((TextView) infoView.findViewById(R.id.tv_descr)).setText(marker.getSnippet());
        ((ImageView) infoView.findViewById(R.id.iv_up)).setImageResource(up ? R.drawable.ic_up : R.drawable.ic_down);
        return infoView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Always null, so markers other than the bus use the map's standard info window.
        return null;
    }

}
