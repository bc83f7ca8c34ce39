/*
 * Shows a feedback web page in a WebView and connects it to native code. The page URL carries
 * Config.LANGUAGE together with the uid and token from Api. The toolbar button runs the page's
 * saveFeedback() script, and the page can close the activity through the backService object. A
 * progress dialog opened before loading is dismissed when the page reports full progress or when
 * the activity is destroyed.
 */
package org.selroria.tms;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

public class RidersFeedbackActivity extends BaseActivity {

    private WebView web = null;
    private ProgressDialog prgDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ridersfeedback);
        // A null or "0" uid selects the setting_Anofeedback_lab title, and any other uid selects
        // setting_ridersfeedback_lab. This matches init, which sends "0" when the uid is null.
        if (Api.GetUid() == null || Api.GetUid().equals("0"))
            ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.setting_Anofeedback_lab));
        else
            ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.setting_ridersfeedback_lab));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_op).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs saveFeedback() inside the loaded page; web was assigned by init during
                // onCreate, before any click can arrive.
                web.loadUrl("javascript:saveFeedback()");
            }
        });

        init();
    }

    private void init() {
        try {
            web = findViewById(R.id.webview);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            web.getSettings().setSupportMultipleWindows(false);
            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing URLs to an external browser.
            web.setWebViewClient(new WebViewClient());
            web.addJavascriptInterface(new BackService(), "backService");
            web.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    if (progress == 100){
                        if (prgDlg != null && prgDlg.isShowing()) {
                            prgDlg.dismiss();
                        }
                    }
                }
            });
            web.requestFocusFromTouch();

            prgDlg = ProgressDialog.show(this, null,
                    getString(R.string.server_loading));

            // A missing uid is sent as "0" and a missing token as an empty string, so the query
            // never contains the text "null".
            String uid = null;
            if (Api.GetUid() == null)
                uid = "0";
            else
                uid = Api.GetUid();

            String token = null;
            if (Api.GetToken() == null)
                token = "";
            else
                token = Api.GetToken();
            String url = "http://bus.example:8086/api0/rfeedback/"+Config.LANGUAGE+"?uid="+uid+"&token="+token;
            web.loadUrl(url);
        } catch (Exception e) {
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Exposed to page scripts as backService. Only methods annotated with JavascriptInterface can
	 * be called from JavaScript, and WebView runs them on a background thread, not the UI thread.
	 */
	class BackService {
		@JavascriptInterface
		public void leaveFeedback() {
			RidersFeedbackActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
        if (prgDlg != null && prgDlg.isShowing()) {
            prgDlg.dismiss();
        }
        // Tears the WebView down in order: clear its state, load a blank page, detach both
        // clients, destroy it, then drop the reference. The view_null layout then replaces the
        // content view before the base class finishes.
        if (web != null) {
            web.clearHistory();
            web.clearCache(true);
            web.loadUrl("about:blank");
            web.freeMemory();

            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.destroy();

            web = null;
        }

        setContentView(R.layout.view_null);
        super.onDestroy();
	}
}
