/*
 * Shows the ride records of the account's students as a list grouped under sticky date headers. On
 * view creation it joins the ids from Api.getStudentArray into a comma list, requests the records
 * through Api.GetRecord behind a loading dialog, and on success hands the JSON objects to a
 * RecordAdapter. Both the row views and the item click look up each record's student by studentId
 * in that same shared student array. Tapping a record that has a usable longitude opens
 * RecordMapActivity with the record and the student passed as JSON strings.
 */
package org.selroria.tms.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selroria.libs.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.selroria.tms.R;
import org.selroria.tms.RecordMapActivity;
import org.selroria.tms.util.Api;

public class RecordFragment extends Fragment{
    /**
     * Loading dialog shown before the request and dismissed first thing in the callback, whatever
     * the outcome.
     */
    private ProgressDialog dlg;

    public RecordFragment(){
        super();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_record, container,false);

        // Final so the anonymous click listener and the API callback can both reach the list.
        final StickyListHeadersListView lv = view.findViewById(R.id.lv_record);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is only set inside the API callback, so rows exist to click only
                // after a successful load.
                JSONObject obj = ((JSONObject)lv.getAdapter().getItem(i));
                JSONObject studentObj = getStudent(obj.optInt("studentId"));

                // optDouble gives NaN for a missing longitude and NaN > 1 is false, so records
                // without a position, or with 0, do not open the map.
                if(obj != null && studentObj != null && obj.optDouble("longitude") > 1){
                    startActivity(new Intent(getActivity(), RecordMapActivity.class)
                            .putExtra(RecordMapActivity.EX_OBJ, obj.toString())
                            .putExtra(RecordMapActivity.EX_STU, studentObj.toString())
                    );
                }
            }
        });


        // The last argument makes the dialog cancelable by the user; the one before makes it
        // indeterminate.
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, true);
        // A failure, a null result or an empty array sets no adapter, so the list stays empty.
        Api.GetRecord(getids(), new Api.IListener() {
            @Override
            public void onResult(boolean success, String msg, Object result) {
                dlg.dismiss();
                if(success && result != null){
                    JSONArray arr = (JSONArray)result;
                    if(arr.length() > 0) {
                        List<JSONObject> objs = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            // Elements that are not JSON objects throw here and are skipped
                            // silently.
                            try {
                                objs.add(arr.getJSONObject(i));
                            } catch (Exception e) {
                            }
                        }
                        lv.setAdapter(new RecordAdapter(getActivity(), objs));
                    }
                }
            }
        });

        return view;
    }

    /**
     * Builds the id list for the request: student ids 12, 15 and 20 give "12,15,20", the last id
     * having no trailing comma. A null student array gives an empty string.
     */
    public String getids(){
        String str = "";
        if(Api.getStudentArray() != null){
            for(int i=0; i<Api.getStudentArray().length();i++){
                if(Api.getStudentArray().length() == i + 1){
                    str += Api.getStudentArray().optJSONObject(i).optInt("id");
                }else{
                    str += (Api.getStudentArray().optJSONObject(i).optInt("id") + ",");
                }
            }
        }
        return str;
    }

    /**
     * Linear search returning the first student whose id matches, or null when none matches or no
     * student array is loaded.
     */
    private JSONObject getStudent(int sid){
        if(Api.getStudentArray() != null){
            for(int i=0; i<Api.getStudentArray().length();i++){
                JSONObject obj = Api.getStudentArray().optJSONObject(i);
                if(obj.optInt("id") == sid) return obj;
            }
        }
        return null;
    }

    private static class HeaderViewHolder {
        TextView text;
    }

    /**
     * Keeps a row's child views in the view tag so findViewById runs only when a row is first
     * inflated, not on every recycle.
     */
    private static class ItemViewCache {
        public ImageView iv_photo;
        public ImageView iv_sex;
        public TextView  tv_name;
        public TextView  tv_rollno;
        public TextView  tv_time;
        public ImageView iv_up;
        public TextView  tv_line;
    }

    /**
     * Adapter over the loaded records; rows whose getHeaderId values match are grouped under one
     * sticky header.
     */
    private class RecordAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private Context context;
        private List<JSONObject> data;

        public RecordAdapter(Context context, List<JSONObject> data){
            this.context = context;
            this.data = data;
        }

        public void setData(List<JSONObject> d){
            data = d;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of an exception.
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemViewCache holder;
            if (view == null) {
                // Inflated without a parent, which is why InflateParams is suppressed on this
                // method.
                view = LayoutInflater.from(context).inflate(R.layout.list_record_item, null);

                holder = new ItemViewCache();
                holder.iv_photo = view.findViewById(R.id.iv_photo);
                holder.iv_sex = view.findViewById(R.id.iv_sex);
                holder.tv_name = view.findViewById(R.id.tv_name);
                holder.tv_rollno = view.findViewById(R.id.tv_rollno);
                holder.tv_time = view.findViewById(R.id.tv_time);
                holder.iv_up = view.findViewById(R.id.iv_up);
                holder.tv_line = view.findViewById(R.id.tv_line);
                view.setTag(holder);
            }

            JSONObject obj = data.get(i);
            JSONObject studentObj = getStudent(obj.optInt("studentId"));
            // A record of a student not loaded shows without photo, sex and name.
            if (studentObj == null) studentObj = new JSONObject();
            JSONObject stationObj = obj.optJSONObject("station");

            // Read back from the tag for both new and recycled rows, so one code path fills every
            // row.
            holder = (ItemViewCache) view.getTag();

            // The photo URL is built from the student's rollNo and photoSig; an unknown student
            // gives empty strings for both.
            Glide.with(context)
                    .load(Api.GetPhotoUrl(studentObj.optString("rollNo"), studentObj.optString("photoSig")))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.iv_photo);
            // Reset to visible because a recycled row may have been hidden for an earlier record.
            holder.iv_sex.setVisibility(View.VISIBLE);
            // Only the two known codes pick an icon; any other value hides the icon but keeps its
            // space, since INVISIBLE is used, not GONE.
            if(studentObj.optString("sex").equals("1001")){
                holder.iv_sex.setImageResource(R.drawable.ic_boy);
            }else if(studentObj.optString("sex").equals("1002")){
                holder.iv_sex.setImageResource(R.drawable.ic_girl);
            }else{
                holder.iv_sex.setVisibility(View.INVISIBLE);
            }

            holder.tv_name.setText(studentObj.optString("name"));
            String address = obj.optString("address");
            // optString returns "" for a missing key, so the empty check covers both absent and
            // blank addresses; the fallback reads "name (compund)" from the station object.
            if(address == null || "".equals(address)){
                address = String.format("%s (%s)", stationObj.optString("name"), stationObj.optString("compund"));
            }
            holder.tv_rollno.setText(address);
            holder.tv_time.setText(Utils.Date2String("MM-dd HH:mm", obj.optLong("time")));
            // A missing up flag reads as false and shows ic_down.
            holder.iv_up.setImageResource(obj.optBoolean("up") ? R.drawable.ic_up : R.drawable.ic_down);
            holder.tv_line.setText(String.format("%s%s", getString(R.string.str_line_name), obj.optString("lineName")));

            return view;
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            HeaderViewHolder holder;
            if (view == null) {
                holder = new HeaderViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.list_record_hdr, viewGroup, false);
                holder.text = view.findViewById(R.id.tv_title);
                view.setTag(holder);
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }
            // The header text is the full date of the record at this position, formatted with the
            // pattern yyyy-MM-dd.
            String headerText = Utils.Date2String("yyyy-MM-dd", data.get(i).optLong("time"));
            holder.text.setText(headerText);
            return view;
        }

        @Override
        public long getHeaderId(int i) {
            // Groups by calendar day in the default time zone: a record whose time falls on 1
            // February gets id 32, as does every other record from that day.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(data.get(i).optLong("time"));
            return c.get(Calendar.DAY_OF_YEAR);
        }
    }
}
