/*
 * Shows one student's details. The id from the launching intent selects an entry in
 * Api.getStudentArray, which supplies the photo, name, campus and grade. Api.GetMonitorInfo then
 * fetches home-station and commander data for that entry's line and station. The commander's phone
 * is kept in phone for a context menu that calls or texts it. A second button opens PassActivity
 * with the same id.
 */
package org.selroria.tms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONObject;
import org.selroria.libs.Utils;
import org.selroria.tms.util.Api;

public class StudentActivity extends BaseActivity {

    /**
     * Entry found by init, or null when no id matches; the monitor-info listener reads it again
     * for campus and grade.
     */
    private JSONObject stuJsonObject = null;
    private int studentId = 0;
    public static final String TAG_STUDENT_ID = "studentid";
    public static final String TAG_MODEL = "modle";
    /**
     * Commander phone from the latest successful monitor-info reply; it is set only when that
     * reply has a commander object.
     */
    String phone;
    private ProgressDialog prgDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student);
        // A missing extra gives 0, and the pass button then does nothing because it requires a
        // positive id.
        studentId = getIntent().getIntExtra(TAG_STUDENT_ID, 0);
        init(studentId);

        findViewById(R.id.btnBack)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        findViewById(R.id.viewpass)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (studentId > 0) {
                            Intent intent = new Intent(StudentActivity.this,PassActivity.class);
                            intent.putExtra(TAG_STUDENT_ID,
                                    studentId);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * A linear search keeps the first entry whose id equals sid. If none matches, no photo is
     * loaded and no request is sent. Any exception raised here is caught and ignored.
     */
    private void init(int sid) {
        try {
            stuJsonObject = null;
            for (int i = 0; i < Api.getStudentArray().length(); i++) {
                JSONObject json = Api.getStudentArray().optJSONObject(i);
                if (json.optInt("id") == sid) {
                    stuJsonObject = json;
                    break;
                }
            }

            if (stuJsonObject != null) {
                // Glide loads the photo asynchronously from a URL built from rollNo and photoSig.
                // DiskCacheStrategy.ALL keeps both the downloaded data and the resized image on
                // disk.
                Glide.with(this)
                        .load(Api.GetPhotoUrl(stuJsonObject.optString("rollNo"), stuJsonObject.optString("photoSig")))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(((ImageView) findViewById(R.id.iv_photo)));

                prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));

                ((TextView) findViewById(R.id.txtTitle)).setText(stuJsonObject.optString("name"));
                // lineId and stationId are read as ints, 0 when absent, and sent as decimal
                // strings. The listener dismisses the dialog opened above on either outcome.
                Api.GetMonitorInfo(String.valueOf(stuJsonObject.optInt("lineId")), String.valueOf(stuJsonObject.optInt("stationId")), new Api.IListener() {
                    @Override
                    public void onResult(boolean success, String msg, Object data) {
                        prgDlg.dismiss();
                        if (success) {
                            if (data != null) {
                                // Campus and grade come from the local entry, not from the reply.
                                // campus_px is shown only when compus is exactly the string
                                // "1001"; any other value shows campus_pd.
                                JSONObject json = (JSONObject) data;
                                ((TextView) findViewById(R.id.txtcampus)).setText(getString("1001".equals(stuJsonObject.optString("compus")) ? R.string.campus_px : R.string.campus_pd));
                                ((TextView) findViewById(R.id.txtgrade)).setText(stuJsonObject.optString("grade"));
                                // The home and commander objects are optional. Each group of views
                                // is filled only when its key is present and not JSON null;
                                // otherwise those views keep their existing text. Pickup and
                                // return times arrive as integers and are converted by
                                // Utils.time2String.
                                if(json.isNull("home") == false) {
                                    ((TextView) findViewById(R.id.txtcompund)).setText(json.optJSONObject("home").optString("compund"));
                                    ((TextView) findViewById(R.id.txtstation)).setText(json.optJSONObject("home").optString("name"));

                                    ((TextView) findViewById(R.id.tv_pickup)).setText(Utils.time2String(json.optJSONObject("home").optInt("pickupTime")));
                                    ((TextView) findViewById(R.id.tv_return)).setText(Utils.time2String(json.optJSONObject("home").optInt("returnTime")));
                                }

                                if(json.isNull("commander") == false) {
                                    ((TextView) findViewById(R.id.txtline)).setText(json.optJSONObject("commander").optString("lineName"));
                                    ((TextView) findViewById(R.id.txtbusmother)).setText(json.optJSONObject("commander").optString("name"));
                                    phone = json.optJSONObject("commander").optString("phone");
                                }
                            }
                        } else {
                            if (msg == null)
                                msg = getString(R.string.server_error);
                            Toast.makeText(StudentActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        if (prgDlg != null && prgDlg.isShowing())
            prgDlg.dismiss();
        super.onDestroy();
    }

    /**
     * Registers the view only long enough to open its menu, so the menu appears on a plain click
     * but a later long press does not open it.
     */
    public void onBusMotherClicked(View v) {
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.dlg_title_select);
        // Ids 3, 2 and 0 are what onContextItemSelected dispatches on; the order argument lists
        // call, text and cancel from top to bottom.
        menu.add(0, 3, 1, R.string.dlg_select_phone);
        menu.add(0, 2, 2, R.string.dlg_select_sms);
        menu.add(0, 0, 3, android.R.string.cancel);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Id 2 opens a messaging app with an smsto: URI, and id 3 places a call with ACTION_CALL.
        // Cancel does nothing. Returning true marks every selection as handled.
        if (item.getItemId() == 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("smsto:" + phone));
            startActivity(intent);
        } else if (item.getItemId() == 3) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + phone));
            startActivity(intent);
        }

        return true;
    }

}
