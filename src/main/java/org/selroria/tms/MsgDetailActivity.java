/*
 * Fills the detail views from the JSON string in the "data" extra. senderType "1002" or "1003"
 * replaces the sender with a localized label. "time" is in seconds and is multiplied by 1000L (a
 * long, so it does not overflow) before being formatted as yyyy-MM-dd HH:mm.
 */
package org.selroria.tms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.selroria.libs.Utils;

/**
 * One message, passed as a JSON string in the extra "data": sender, time (seconds) and content.
 */
public class MsgDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgdetail);
        // The back listener is set before parsing, so Back still works if the parse throws.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing or malformed extra throws in the JSONObject constructor. The catch then leaves
        // the views as the layout set them.
        try {
            JSONObject msg = new JSONObject(getIntent().getStringExtra("data"));
            String sender = msg.optString("sender");
            if ("1002".equals(msg.optString("senderType"))) {
                sender = getString(R.string.str_msgsender_1002);
            } else if ("1003".equals(msg.optString("senderType"))) {
                sender = getString(R.string.str_msgsender_1003);
            }
            ((TextView) findViewById(R.id.tv_sender)).setText(sender);
            ((TextView) findViewById(R.id.tv_time)).setText(Utils.Date2String("yyyy-MM-dd HH:mm", 1000L * msg.optLong("time")));
            ((TextView) findViewById(R.id.tv_content)).setText(msg.optString("content"));
        } catch (Exception e) {
        }
    }
}
