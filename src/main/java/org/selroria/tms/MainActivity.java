/*
 * Hosts four tabs and swaps a new fragment into flayout_content on every switch. A receiver,
 * registered in onCreate and removed in onDestroy, refreshes the messages tab or the badge on new
 * messages. On the BROADCAST_HAS_BODYT_NOTCHECKED action it opens BodytActivity once. The record
 * and setting tabs wait for Api's student list: if it is absent, it is loaded and the tab is shown
 * again. The tab and select fields drive what Back does.
 */
package org.selroria.tms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.selroria.tms.fragment.AllStudentsFragment;
import org.selroria.tms.fragment.MessageFragment;
import org.selroria.tms.fragment.RecordFragment;
import org.selroria.tms.fragment.SettingFragment;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;
import org.selroria.tms.util.ToastUtil;

/**
 * Four tabs (monitor, messages, records, settings) shown in flayout_content. The monitor tab may
 * show one student's MonitoringFragment (setSelect(true)); Back or the monitor tab return to the
 * list.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tab ids in display order; showTab colours and wires each of them.
     */
    private static final int[] TABS = {R.id.tab_monitor, R.id.tab_message, R.id.tab_record, R.id.tab_setting};
    public Badge badge;
    /**
     * Id of the tab shown last. The receiver, the student-load callback and Back all read it.
     */
    private int tab;
    /**
     * Set through setSelect; every showTab resets it to false.
     */
    private boolean select = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_HAS_BODYT_NOTCHECKED".equals(intent.getAction())) {
                // bodytNotCheckedJump works as a once-flag. The first such broadcast opens
                // BodytActivity and sets it to 1, and later ones are ignored while it stays 1.
                if (Config.bodytNotCheckedJump == 0) {
                    Config.bodytNotCheckedJump = 1;
                    startActivity(new Intent(MainActivity.this, BodytActivity.class));
                }
            } else if (tab == R.id.tab_message) {
                showTab(R.id.tab_message);
            } else {
                badge.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        badge = new Badge(findViewById(R.id.tv_badge));
        // show() hides the badge when Config.message_count is 0.
        badge.show();
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
        IntentFilter filter = new IntentFilter("org.selroria.tms.message_ref");
        filter.addAction("BROADCAST_HAS_BODYT_NOTCHECKED");
        // Registered for the activity's whole life, not only while it is visible, and removed in
        // onDestroy.
        registerReceiver(receiver, filter);
        // A start carrying "push", handed on by LoginActivity, opens the messages tab first.
        showTab(getIntent().hasExtra("push") ? R.id.tab_message : R.id.tab_monitor);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        showTab(v.getId());
    }

    private void showTab(final int id) {
        tab = id;
        // Any tab switch leaves the single-student view, so Back afterwards leaves the screen.
        select = false;
        for (int t : TABS) {
            ((TextView) findViewById(t)).setTextColor(t == id ? Color.BLUE : Color.DKGRAY);
        }
        // btn_op shows only on the messages tab; selectall is hidden on every switch.
        findViewById(R.id.btn_op).setVisibility(id == R.id.tab_message ? View.VISIBLE : View.GONE);
        findViewById(R.id.selectall).setVisibility(View.GONE);
        if (id != R.id.tab_monitor) {
            findViewById(R.id.imb_bodyt).setVisibility(View.GONE);
        }
        if ((id == R.id.tab_record || id == R.id.tab_setting) && Api.getStudentArray() == null) {
            // These tabs read the loaded students; a start from a notification has not loaded them.
            Api.LoadStudents(Api.GetUserAccount(), new Api.IListener() {
                @Override
                public void onResult(boolean success, String msg, Object data) {
                    if (!success) {
                        ToastUtil.ShowSuperToast(MainActivity.this, msg);
                    } else if (tab == id && !isDestroyed()) {
                        showTab(id);
                    }
                }
            });
            return;
        }
        Fragment frag;
        if (id == R.id.tab_message) {
            frag = new MessageFragment();
        } else if (id == R.id.tab_record) {
            frag = new RecordFragment();
        } else if (id == R.id.tab_setting) {
            frag = new SettingFragment();
        } else {
            frag = new AllStudentsFragment();
        }
        // commitAllowingStateLoss lets the replace run even after the state is saved, for example
        // when the student load answers while the app is in the background. A plain commit would
        // throw there.
        getSupportFragmentManager().beginTransaction().replace(R.id.flayout_content, frag).commitAllowingStateLoss();
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public void onBackPressed() {
        // With one student shown on the monitor tab, Back rebuilds the list instead of leaving.
        if (select && tab == R.id.tab_monitor) {
            showTab(R.id.tab_monitor);
        } else {
            super.onBackPressed();
        }
    }

    /** The unread count on the messages tab. */
    public static class Badge {
        private final TextView view;

        Badge(TextView view) {
            this.view = view;
        }

        public void show() {
            // The text is updated even when the badge stays hidden, so it is current whenever it
            // next becomes visible.
            view.setText(String.valueOf(Config.message_count));
            view.setVisibility(Config.message_count > 0 ? View.VISIBLE : View.GONE);
        }

        public void hide() {
            view.setVisibility(View.GONE);
        }
    }
}
