package org.selroria.tms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.selroria.tms.util.Config;

public class WpopActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout01;
    private LinearLayout layout02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wpop);
        initView();
    }

    private void initView() {
        layout01 = (LinearLayout) findViewById(R.id.llayout01);
        layout02 = (LinearLayout) findViewById(R.id.llayout02);

        layout01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WpopActivity.this, BodytActivity.class);
                finish();
                startActivity(intent);
            }
        });

        layout02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WpopActivity.this,HealthformActivity.class);
                finish();
                startActivity(intent);
            }
        });

        if (Config.isBodytEnable()) {
            layout01.setVisibility(View.VISIBLE);
        } else {
            layout01.setVisibility(View.GONE);
        }
        if (Config.isHealthFormEnable()) {
            layout02.setVisibility(View.VISIBLE);
        } else {
            layout02.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
    }

}
