/*
 * Shows a popup of up to two choices, each visible only when Config enables it. Tapping a choice
 * closes the popup and starts BodytActivity or HealthformActivity. Any touch that no child view
 * handles closes it without choosing.
 */
package org.selroria.tms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.selroria.tms.util.Config;

public class WpopActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout bodytLayout;
    private LinearLayout healthFormLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wpop);
        initView();
    }

    private void initView() {
        bodytLayout = findViewById(R.id.llayout01);
        healthFormLayout = findViewById(R.id.llayout02);

        bodytLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WpopActivity.this, BodytActivity.class);
                // finish() only marks this activity to close, so the new one still starts and the
                // popup does not stay on the back stack.
                finish();
                startActivity(intent);
            }
        });

        healthFormLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WpopActivity.this,HealthformActivity.class);
                finish();
                startActivity(intent);
            }
        });

        // GONE removes a disabled option from the layout entirely rather than leaving a blank gap.
        if (Config.isBodytEnable()) {
            bodytLayout.setVisibility(View.VISIBLE);
        } else {
            bodytLayout.setVisibility(View.GONE);
        }
        if (Config.isHealthFormEnable()) {
            healthFormLayout.setVisibility(View.VISIBLE);
        } else {
            healthFormLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Activity.onTouchEvent receives only touches that no view consumed, so taps outside the
     * options dismiss the popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
    }

}
