/*
 * Shows the user's message list and lets them search it and delete one or many messages. Every
 * resume marks all messages read on the server, clears the app and launcher badges, and reloads
 * the list from Api.GetMessageList. A search replaces the rows in place through setData, while
 * reload swaps in a new MessageAdapter. The fragment reads and writes the adapter's public
 * selection fields (checkable, selectAll, selected) directly. allMessages holds the ids of the
 * rows currently listed so that select-all can copy them.
 */
package org.selroria.tms.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selroria.libs.Utils;
import org.selroria.tms.MainActivity;
import org.selroria.tms.MsgDetailActivity;
import org.selroria.tms.R;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

public class MessageFragment extends Fragment implements View.OnClickListener {
    private ListView lv;
    private MessageAdapter msgAdapter;
    /**
     * Shared by reload and the search: each shows a new dialog here, and its callback dismisses
     * whatever dialog the field holds when the callback runs.
     */
    private ProgressDialog dlg;
    /**
     * This checkbox and the op button belong to the activity's layout, not this fragment's view,
     * so they are found through getActivity().
     */
    private CheckBox selectallChk;
    private Button op;
    /**
     * Holds the ids of the rows shown: refilled by reload() and by a search, so select-all takes
     * only the rows found.
     */
    private List<Integer> allMessages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.main_message, container, false);
        lv = contentView.findViewById(R.id.lv_message);
        // An empty list until a load succeeds, so the buttons work when it fails.
        msgAdapter = new MessageAdapter(getActivity(), null);
        lv.setAdapter(msgAdapter);
        registerForContextMenu(lv);
        final EditText key = contentView.findViewById(R.id.et_key);
        key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is handled. Returning false lets the editor also run its
                // default action.
                if( actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(key.getWindowToken(), 0);

                    // An empty keyword goes back to the full list instead of sending an empty
                    // filter.
                    if( TextUtils.isEmpty(key.getText().toString())){
                        reload();
                    } else {
                        // The last argument makes this dialog non-cancelable, unlike the one in
                        // reload.
                        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false);
                        Api.FilterMessage(key.getText().toString(), new Api.IListener() {
                            @Override
                            public void onResult(boolean success, String message, Object data) {
                                dlg.dismiss();
                                if( success){
                                    JSONArray msgs = (JSONArray)data;
                                    allMessages.clear();
                                    for(int i = 0, il = msgs.length(); i<il; ++i){
                                        allMessages.add(msgs.optJSONObject(i).optInt("id"));
                                    }
                                    // setData keeps the same adapter, so checkable and selectAll
                                    // survive a search. If select-all is on, the selection is
                                    // rebuilt from the new ids so it covers only the rows found.
                                    if( msgAdapter.selectAll) msgAdapter.selected = new ArrayList<>(allMessages);
                                    msgAdapter.setData(msgs);

                                }
                            }
                        });
                    }
                }
                return false;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(getActivity(), MsgDetailActivity.class);
                // getItemAtPosition returns the adapter's JSONObject, so the detail screen
                // receives the row as a JSON string under "data".
                it.putExtra("data", parent.getItemAtPosition(position).toString());
                startActivity(it);
            }
        });
        op = getActivity().findViewById(R.id.btn_op);
        op.setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.btn_del).setOnClickListener(this);
        selectallChk = getActivity().findViewById(R.id.selectall);
        selectallChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either state turns on the row checkboxes. Checking copies every listed id, and
                // unchecking empties the selection.
                if(isChecked) {
                    msgAdapter.selectAll = true;
                    msgAdapter.selected = new ArrayList<>(allMessages);
                } else {
                    msgAdapter.selectAll = false;
                    msgAdapter.selected = new ArrayList<>();
                }
                msgAdapter.checkable = true;
                msgAdapter.notifyDataSetChanged();
            }
        });
        return contentView;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is delete and item id 0 is cancel; onContextItemSelected matches on these ids.
        menu.add(0, 1, 0, R.string.str_msg_del);
        menu.add(0, 0, 1, android.R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if( item.getItemId() == 1){
            // info.id comes from getItemId, which is the message's "id" field, so this deletes
            // that message.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            Api.DelMessage(Long.toString(info.id), new Api.IListener() {
                @Override
                public void onResult(boolean success, String message, Object data) {
                    // Reloads whether or not the delete succeeded, unless the screen is gone.
                    if( getView() == null) return;
                    reload();
                }
            });
        }
        return super.onContextItemSelected(item);
    }

    private void reload(){
        // The last argument makes this dialog cancelable by the user.
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, true);
        Api.GetMessageList(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                dlg.dismiss();
                // The dialog is dismissed first so it does not linger after the view is gone.
                if( getView() == null) return;
                if( success){
                    try{
                        JSONArray msgs = (JSONArray)data;
                        allMessages.clear();
                        for(int i = 0, il = msgs.length(); i<il; ++i){
                            JSONObject msg = msgs.optJSONObject(i);
                            allMessages.add(msg.optInt("id"));
                        }
                        // A new adapter starts with checkable false, selectAll false and an empty
                        // selection, so any select mode on the list is reset by a reload.
                        msgAdapter = new MessageAdapter(getActivity(), msgs);
                        lv.setAdapter(msgAdapter);
                    }catch(Exception e){  }
                } else {
                    // On failure the server's message is shown and the old rows stay.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    public void onResume() {
        // When the mark-all request answers, the in-app badge is hidden, the launcher count is
        // removed and Config.message_count is zeroed. This only happens while the activity is
        // attached and has a badge.
        Api.MarkAllMessage(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                if( getActivity() != null && ((MainActivity)getActivity()).badge != null) {
                    ((MainActivity)getActivity()).badge.hide();
                    Config.message_count = 0;
                    try{
                        ShortcutBadger.removeCount(Config.APP_CONTEXT);
                        Config.message_count = 0;
                    }catch (Exception e){
                        // ignore
                    }
                }
            }
        });
        super.onResume();
        // The list is fetched again on every resume, including when returning from the detail
        // screen.
        reload();
    }
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private static final String[] monthStrings_cn = new String[]{"一月","二月","三月","四月","五月","六月","七月","八月","九月","十月","十一","十二"};
    private static final String[] monthStrings_en = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    /**
     * Builds rows from a JSONArray of message objects and acts as the listener for every row
     * checkbox.
     */
    private static class MessageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        private Context context;
        private JSONArray messages;
        /**
         * When checkable is true the checkboxes are shown. When selectAll is true every row draws
         * as checked whatever selected holds. selected holds message ids.
         */
        public boolean checkable;
        public boolean selectAll = false;
        public List<Integer> selected = new ArrayList<>();
        public MessageAdapter(Context context, JSONArray messages){
            this.context = context;
            this.messages = messages;
        }

        public void setData(JSONArray messages){
            this.messages = messages;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // A null array, as passed by onCreateView, shows as an empty list.
            return this.messages == null ? 0 : this.messages.length();
        }

        @Override
        public Object getItem(int position) {
            return this.messages.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return this.messages.optJSONObject(position).optInt("id");
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder and the checkbox listener are set up once per inflated view. Recycled
            // views reuse them through the tag.
            if(convertView == null){
                convertView = LayoutInflater.from(this.context).inflate(R.layout.list_message_item, null);
                ItemViewCache vh = new ItemViewCache();
                vh.month = convertView.findViewById(R.id.item_month);
                vh.day = convertView.findViewById(R.id.item_day);
                vh.message = convertView.findViewById(R.id.item_message_conetnt);
                vh.title = convertView.findViewById(R.id.item_title);
                vh.time = convertView.findViewById(R.id.item_time);
                vh.check = convertView.findViewById(R.id.check_select);
                vh.check.setOnCheckedChangeListener(this);
                convertView.setTag(vh);
            }
            try{
                JSONObject content = this.messages.optJSONObject(position);
                ItemViewCache vh = (ItemViewCache)convertView.getTag();
                String sender;
                // Sender types "1002" and "1003" show fixed strings. A null or any other type
                // shows the "sender" field.
                if( content.isNull("senderType")){
                    sender = content.optString("sender");
                }else {
                    if ("1002".equals(content.optString("senderType"))) {
                        sender = context.getString(R.string.str_msgsender_1002);
                    } else if ("1003".equals(content.optString("senderType"))) {
                        sender = context.getString(R.string.str_msgsender_1003);
                    } else {
                        sender = content.optString("sender");
                    }
                }
                vh.title.setText(sender);
                Calendar cal = Calendar.getInstance();
                // "time" is in seconds. The 1000L keeps the multiply in long, since a seconds
                // value of 2,000,000,000 times 1000 would overflow an int.
                cal.setTimeInMillis(1000L * content.optInt("time"));
                // Only a language of exactly "en" gets the English labels; every other value gets
                // the Chinese ones.
                String months[] = "en".equals(Config.LANGUAGE)?monthStrings_en:monthStrings_cn;
                vh.month.setText(months[cal.get(Calendar.MONTH)]);
                vh.day.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
                vh.time.setText(Utils.time2String(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
                vh.message.setText(content == null ? "" : content.optString("content"));
                // The id tag is how onCheckedChanged knows which message a tapped box belongs to.
                vh.check.setTag(content.optInt("id"));
                // This programmatic setChecked also fires onCheckedChanged, which ignores it
                // because the box is not pressed.
                vh.check.setChecked(selectAll || selected.indexOf(content.optInt("id")) >= 0);
                vh.check.setVisibility(checkable ? View.VISIBLE : View.GONE);
            }catch(Exception e){
            }
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a user tap changes the selection. The checks set while binding rows are skipped
            // here.
            if(!buttonView.isPressed()) return;
            Integer mid = (Integer)buttonView.getTag();
            // mid is an Integer, so remove(Object) removes by value rather than by index. Removing
            // first keeps each id in the list at most once.
            selected.remove(mid);
            if( isChecked) selected.add(mid);
        }
    }

    /**
     * View holder kept in each row's tag so getView skips findViewById on recycled rows.
     */
    private static class ItemViewCache{
        public TextView month;
        public TextView day;
        public TextView title;
        public TextView time;
        public TextView message;
        public CheckBox check;
    }

    @Override
    public void onClick(View v) {
        // op enters select mode: it shows the select-all box and the action bar, hides op itself
        // and shows the checkboxes.
        if( v.getId() == R.id.btn_op){
            View l = getView().findViewById(R.id.l_action);
            selectallChk.setVisibility(View.VISIBLE);
            op.setVisibility(View.GONE);
            l.setVisibility(View.VISIBLE);
            msgAdapter.checkable = true;
            msgAdapter.notifyDataSetChanged();
        } else if( v.getId() == R.id.btn_cancel){
            getView().findViewById(R.id.l_action).setVisibility(View.GONE);
            // If the box was checked, unchecking it runs its listener, which sets checkable to
            // true. Setting checkable to false must therefore come after this line.
            selectallChk.setChecked(false);
            msgAdapter.selected.clear();
            msgAdapter.checkable = false;
            selectallChk.setVisibility(View.GONE);
            op.setVisibility(View.VISIBLE);
            msgAdapter.notifyDataSetChanged();
        } else if( v.getId() == R.id.btn_del){
            List<Integer> selected = msgAdapter.selected;
            // The selection is cleared before the request is sent. Once the server answers, the
            // cancel path restores the controls and the list is reloaded, whether or not the
            // delete succeeded.
            if( selected.size() > 0){
                String str = Utils.List2String(selected, ",", false);
                msgAdapter.selected.clear();
                msgAdapter.checkable = false;
                selectallChk.setVisibility(View.GONE);
                op.setVisibility(View.VISIBLE);
                Api.DelMessage(str, new Api.IListener() {
                    @Override
                    public void onResult(boolean success, String message, Object data) {
                        if( getView() == null) return;
                        onClick(getView().findViewById(R.id.btn_cancel));
                        reload();
                    }
                });
            } else {
                // With nothing selected, delete just leaves select mode the same way cancel does.
                onClick(getView().findViewById(R.id.btn_cancel));
            }
        }
    }
}
