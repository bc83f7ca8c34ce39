/*
 * Fixes the title and page name at construction and loads the page once in onCreate. The uid and
 * token are taken from Api at that moment, so a user must be stored before the screen opens.
 */
package org.selroria.tms;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/**
 * A page of the service (SERVER_URL + "monitor/" + page) for the logged-in parent, with a title
 * and a back button.
 */
public abstract class WebPageActivity extends BaseActivity {
    /**
     * Title string resource and page path segment, both set by each subclass's constructor.
     */
    private final int titleId;
    private final String page;

    protected WebPageActivity(int titleId, String page) {
        this.titleId = titleId;
        this.page = page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass shares the activity_bodyt layout.
        setContentView(R.layout.activity_bodyt);
        ((TextView) findViewById(R.id.txtTitle)).setText(titleId);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView web = findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        // A null value is concatenated as the text "null". With no user, the query reads
        // "?uid=null&token=null".
        web.loadUrl(Config.SERVER_URL + "monitor/" + page + "/" + Config.LANGUAGE + "?uid=" + Api.GetUid() + "&token=" + Api.GetToken());
    }
}
