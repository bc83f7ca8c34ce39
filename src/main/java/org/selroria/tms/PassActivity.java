/*
 * Shows one student's pickup-pass page in a WebView and lets the user share that pass. onCreate
 * reads the student id and calls init, which finds the student in Api's cached array, starts a
 * background thumbnail download and loads the page with the session uid and token. The share
 * button fetches the pass from the server, checks that it has not expired and offers a list of
 * share channels that share() dispatches on. The page script reaches the activity through
 * LoadingService to show or hide the progress dialog and to confirm prolonging or regenerating the
 * pass.
 */
package org.selroria.tms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;
import org.selroria.libs.Utils;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;
import org.selroria.tms.util.WxShare;

public class PassActivity extends BaseActivity {
	/**
	 * Intent extra key under which callers pass the student id.
	 */
	public static final String TAG_STUDENT_ID = "studentid";
	private JSONObject stuJsonObject;
	private WxShare wxShare = null;
	private JSONObject pass = null;

	private WebView web = null;
	private ProgressDialog prgDlg = null;

	/**
	 * Written by the background loader and read on the UI thread when sharing; volatile makes the
	 * write visible. It stays null until the download finishes, or for good if it fails.
	 */
	private volatile Bitmap thumb = null;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs on its own thread because getBitmap does network I/O.
	 */
	Runnable loadImgTask = new Runnable() {
		public void run() {
			thumb = getBitmap(Api.GetPhotoUrl(stuJsonObject.optString("rollNo"), stuJsonObject.optString("photoSig")));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass);
		Button btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent it = getIntent();
		// Defaults to 0 when the extra is missing; then stuJsonObject stays null unless some
		// entry's id is 0, and the share button does nothing.
		int studentid = it.getIntExtra(TAG_STUDENT_ID, 0);
		init(studentid);

		ImageButton btnShare = findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stuJsonObject == null)
					return;

				// Cleared so a pass left over from an earlier tap is not reused when the new
				// response has none.
				pass = null;
				prgDlg = ProgressDialog.show(PassActivity.this, null, getString(R.string.server_loading));
				Api.GetPass(stuJsonObject.optString("id"), new Api.IListener() {

					@Override
					public void onResult(boolean ok, String msg, Object obj) {
						if (prgDlg != null && prgDlg.isShowing()) {
							prgDlg.dismiss();
						}

						if (ok) {
							if (obj != null) {
								JSONObject res = (JSONObject) obj;
								pass = res.optJSONObject("pass");
							}

							if (pass != null) {
								// A yyyy-MM-dd value has no time of day; adding one day keeps the
								// pass shareable for 24 hours after the parsed instant. An
								// unparsable date counts as expired.
								Date dt = Utils.String2Date("yyyy-MM-dd", pass.optString("expirationTimeString"));
								if (dt != null && (dt.getTime() + DateUtils.DAY_IN_MILLIS) > System.currentTimeMillis()) {

									new AlertDialog.Builder(PassActivity.this).setTitle(R.string.title_pass_share)
											.setItems(R.array.arr_shareway,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															// The tapped index maps into a parallel array of
															// channel codes, so both arrays must keep the same
															// order and length.
															String[] shareways = getResources().getStringArray(
																	R.array.arr_shareway_code);
															String way = shareways[which];
															if (way != null)
																share(way);
														}
													}).show();
								} else {
									Toast.makeText(PassActivity.this, R.string.str_pass_expired, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(PassActivity.this, R.string.str_pass_nofound, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(PassActivity.this, R.string.msg_getmessage_error, Toast.LENGTH_LONG).show();
						}

					}

				});
			}
		});

		wxShare = new WxShare(this);
		wxShare.setListener(new WxShare.OnResponseListener() {

			@Override
			public void onSuccess() {
				Toast.makeText(PassActivity.this, R.string.str_share_ok, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFail(String desc) {
				Toast.makeText(PassActivity.this, getString(R.string.str_share_fail) + " " + desc, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(PassActivity.this, R.string.str_share_cancel, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Only reached after a non-null pass has passed the expiry check. Codes are matched
	 * case-insensitively, and an unknown code only shows a prompt toast.
	 */
	private void share(String way) {
		String title = getString(R.string.title_pass, stuJsonObject.optString("name"));
		String expirationString = getString(R.string.label_validdate) + ": "
				+ pass.optString("expirationTimeString");
		String linkUrl = "http://tms.selroria.org.cn:8086/sasapi0/p/" + pass.optString("rndcode");
		String linkLabel = getString(R.string.label_linkurl) + ": " + linkUrl;
		if (way.equalsIgnoreCase("more")) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, title + ", " + expirationString + ", " + linkLabel);
			startActivity(Intent.createChooser(share, getString(R.string.str_pass_share)));
		} else if (way.equalsIgnoreCase("wechat")) {
			if (!wxShare.getApi().isWXAppInstalled()) {
				Toast.makeText(PassActivity.this, R.string.tip_uninstalled_wechat, Toast.LENGTH_SHORT).show();
			} else {
				// thumb may still be null here if the download has not finished.
				wxShare.shareWeb(linkUrl, title, expirationString + ", " + linkLabel, thumb);
			}

		} else if (way.equalsIgnoreCase("copy")) {
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the link is copied, not the title or expiry text.
			clip.setPrimaryClip(ClipData.newPlainText("PICKUP PASS", linkUrl));

			Toast.makeText(PassActivity.this, R.string.str_copied, Toast.LENGTH_SHORT).show();

		} else if (way.equalsIgnoreCase("sms")) {
			String smsbody = title + ", " + expirationString + ", " + linkLabel;
			Uri uri = Uri.parse("smsto:");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra("sms_body", smsbody);
			intent.setType("vnd.android-dir/mms-sms");
			startActivityForResult(intent, 1002);
		} else {
			Toast.makeText(PassActivity.this, R.string.str_selecthowtoshare, Toast.LENGTH_LONG).show();
		}
	}

	private void init(int studentid) {
		try {
			stuJsonObject = null;
			// Linear search for the first entry whose id matches; the break ensures only one
			// thumbnail thread starts.
			for (int i = 0; i < Api.getStudentArray().length(); i++) {
				JSONObject jo = Api.getStudentArray().optJSONObject(i);
				if (jo.optInt("id") == studentid) {
					stuJsonObject = jo;
					new Thread(loadImgTask).start();
					break;
				}
			}

			web = findViewById(R.id.webview);
			WebSettings settings = web.getSettings();
			// JavaScript must be on for the page to call the loadingservice bridge.
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(false);
			settings.setSupportMultipleWindows(false);

			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to a browser.
			web.setWebViewClient(new WebViewClient());
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if ((newProgress == 100) && prgDlg != null && prgDlg.isShowing()) {
						prgDlg.dismiss();
					}
				}
			});

			web.requestFocusFromTouch();
			web.addJavascriptInterface(new LoadingService(), "loadingservice");

			// Shown before loading; dismissed when progress reaches 100 or when the page calls
			// hideLoading.
			prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));
			String url = "http://tms.selroria.org.cn:8086/sasapi0/monitor/pp/" + Config.LANGUAGE + "/" + studentid
					+ "?uid=" + Api.GetUid() + "&token=" + Api.GetToken();
			web.loadUrl(url);
		} catch (Exception e) {
		}
	}

	/**
	 * Downloads the image, scales it to 120x150 with filtering and recycles the full-size
	 * original. Any failure, including a stream that does not decode, is caught and gives null.
	 * The stream is closed by try-with-resources.
	 */
	public static Bitmap getBitmap(String url) {
		try (InputStream is = new URL(url).openStream()) {
			Bitmap b = BitmapFactory.decodeStream(is);
			Bitmap thumb = Bitmap.createScaledBitmap(b, 120, 150, true);
			b.recycle();
			return thumb;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();

		wxShare.register();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so the dialog window does not outlive the activity.
		if (prgDlg != null && prgDlg.isShowing()) {
			prgDlg.dismiss();
		}
		super.onDestroy();

		wxShare.unregister();
	}

	/**
	 * Bridge methods are called on a WebView background thread, not the UI thread, which is why
	 * dialogs are posted with runOnUiThread.
	 */
	class LoadingService {
		@JavascriptInterface
		public void showLoading() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Replaces the prgDlg reference, so a later hideLoading or onDestroy dismisses
					// this newest dialog.
					prgDlg = ProgressDialog.show(PassActivity.this, null, getString(R.string.server_loading));
				}
			});
		}

		@JavascriptInterface
		public void hideLoading() {
			if (prgDlg != null && prgDlg.isShowing()) {
				prgDlg.dismiss();
			}
		}

		@JavascriptInterface
		public void confirmProlong(final String days) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(PassActivity.this).setTitle(R.string.info_confirm).setCancelable(false)
							.setMessage(getString(R.string.info_pass_prolong, days))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (web != null) {
										// web.post runs loadUrl on the WebView's own thread, where
										// WebView calls must happen.
										web.post(new Runnable() {

											@Override
											public void run() {
												web.loadUrl("javascript:doProlong()");
											}
										});

									}
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
		}

		@JavascriptInterface
		public void confirmRegen() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(PassActivity.this).setTitle(R.string.info_confirm).setCancelable(false)
							.setMessage(getString(R.string.info_pass_regen))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (web != null) {
										web.post(new Runnable() {

											@Override
											public void run() {
												web.loadUrl("javascript:doRegen()");
											}
										});

									}
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
		}
	}
}
