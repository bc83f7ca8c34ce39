/*
 * Shows the user's pickup-pass list in a WebView loaded with the session uid and token. The
 * operation button opens PickupPasssetActivity, and the page can open PickupPickActivity through
 * the moreService bridge. A progress dialog is shown while loading and is closed when the page
 * finishes or the activity is destroyed, which also tears the WebView down.
 */
package org.selroria.tms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

public class PickupPassActivity extends BaseActivity {

	private WebView web = null;
	private ProgressDialog prgDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickuppass);

		Button btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init();

		Button btnop = findViewById(R.id.btn_op);
		btnop.setText(R.string.str_pass_share);
		btnop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(PickupPassActivity.this, PickupPasssetActivity.class);
				startActivity(it);
			}

		});
	}

	private void init() {
		try {
			web = findViewById(R.id.webview);
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(false);
			settings.setSupportMultipleWindows(false);

			web.setWebViewClient(new WebViewClient());
			// The page script reaches PickmoreService under the name moreService.
			web.addJavascriptInterface(new PickmoreService(), "moreService");
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The dialog shown in init is closed once the page reports full progress.
					if ((newProgress == 100) && prgDlg != null && prgDlg.isShowing()) {
						prgDlg.dismiss();
					}
				}
			});
			web.requestFocusFromTouch();

			prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));

			String url = "http://tms.selroria.org.cn:8086/sasapi0/monitor/pass/" + Config.LANGUAGE + "?uid="
					+ Api.GetUid() + "&token=" + Api.GetToken();

			web.loadUrl(url);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Dismissed first so the dialog window does not outlive the activity.
		if (prgDlg != null && prgDlg.isShowing()) {
			prgDlg.dismiss();
		}
		// Clears state, blanks the page and detaches both clients before destroy, then drops the
		// reference so later code sees null.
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

		// Swaps in an empty layout so the destroyed WebView is no longer part of the content view.
		setContentView(R.layout.view_null);

		super.onDestroy();
	}

	class PickmoreService {
		@JavascriptInterface
		public void viewPickMore() {
			Intent it = new Intent(PickupPassActivity.this, PickupPickActivity.class);
			startActivity(it);
		}
	}
}
