/*
 * Shows a server-rendered pickup-pass settings page in a WebView and shares the resulting pass
 * from it. The op button runs the page's submitchange() script, and the page can call doShare
 * through the "shareService" bridge. doShare fetches the current pass with Api.GetFamilypass,
 * checks it, and offers a dialog of share ways. share() builds a title, a description and a link
 * from the pass fields, sends them by WeChat, clipboard or SMS, and records the share. The fields
 * pass, thumb and prgDlg are used from the UI thread, the JavaScript bridge thread and a
 * background image thread.
 */
package org.selroria.tms;

import android.annotation.SuppressLint;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selroria.libs.Utils;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;
import org.selroria.tms.util.WxShare;

public class PickupPasssetActivity extends BaseActivity {

    private WebView web = null;
    private JSONObject pass = null;
    private WxShare wxShare = null;
    private ProgressDialog prgDlg = null;
    /**
     * Written by loadImgTask on its own thread and read by share() for the WeChat thumbnail; it
     * stays null until a download succeeds.
     */
    private volatile Bitmap thumb = null;
    /**
     * First student of the pass, set in share() just before loadImgTask starts; the task reads its
     * rollNo and photoSig to build the photo URL.
     */
    private JSONObject stuJsonObject;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Downloads the student's photo through getBitmap, so thumb ends up as a 120x150 bitmap, or
     * null on failure. It is started on a new Thread from share() and never on the UI thread,
     * because getBitmap does blocking network I/O.
     */
    Runnable loadImgTask = new Runnable() {
        @Override
        public void run() {
            thumb = getBitmap(Api.GetPhotoUrl(stuJsonObject.optString("rollNo"), stuJsonObject.optString("photoSig")));
        }
    };

    /**
     * 创建函数
     *
     * @param savedInstanceState 保存实例的状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickuppass);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the recorded share on the server before leaving; the result is ignored.
                clearShare();
                finish();
            }
        });
        ((Button) findViewById(R.id.btn_op)).setText(R.string.str_send);
        // init() assigns web, and the op button listener below dereferences it, so init() must run
        // first.
        init();
        findViewById(R.id.btn_op).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the loaded page's own submitchange() function; what that does is defined by
                // the page, not by this class.
                web.loadUrl("javascript:submitchange()");
            }
        });

        // Registered in onStart and unregistered in onDestroy; the listener only shows toasts for
        // each outcome.
        wxShare = new WxShare(this);
        wxShare.setListener(new WxShare.OnResponseListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(PickupPasssetActivity.this, R.string.str_share_ok, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(PickupPasssetActivity.this, R.string.str_share_cancel, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(PickupPasssetActivity.this, getString(R.string.str_share_fail) + " " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @param pass_code rndcode
     */
    private void recordShare(String pass_code) {
        // Tells the server that the pass with this rndcode was shared; the callback ignores the
        // outcome, so a failed record is silent.
        Api.SharePass(pass_code, new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object extend) {

            }
        });

    }

    private void clearShare() {
        Api.ClearPass(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object extend) {

            }
        });
    }


    /**
     * 初始化
     * 初始化WebView的设置
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        try {
            //### 初始化WebView
            web = findViewById(R.id.webview);
            //### 启用WebView对JavaScript的支持
            web.getSettings().setJavaScriptEnabled(true);
            //### 关闭WebView的自动打开窗口功能
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            //### 关闭WebView的多窗口支持
            web.getSettings().setSupportMultipleWindows(false);
            //### 设置WebView的WebViewClient
            web.setWebViewClient(new WebViewClient());
            //### 设置WebView的WebChromeClient
            web.setWebChromeClient(new WebChromeClient() {
                //### 监听加载进度
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    //### 加载完毕
                    if (newProgress == 100) {
                        // Progress 100 means the page finished loading, so the dialog shown in
                        // init() (or in doShare) is dismissed here.
                        if (prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
                    }
                }
            });
            web.requestFocusFromTouch();
            // Exposes the inner class to page script as window.shareService, so the page can call
            // shareService.doShare().
            web.addJavascriptInterface(new shareService(), "shareService");

            prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));
            // The page URL carries the app language as a path segment and the current uid and
            // token as query parameters.
            String url = "http://app.example:8086/sasapi0/monitor/passset/" + Config.LANGUAGE
                    + "?uid=" + Api.GetUid() + "&token=" + Api.GetToken();
            web.loadUrl(url);
        } catch (Exception ex) {
        }
    }

    /**
     * 开始函数
     */
    @Override
    protected void onStart() {
        super.onStart();
        wxShare.register();
    }


    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the window goes away avoids a leaked-window error.
        if (prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
        super.onDestroy();
        wxShare.unregister();
    }

    /**
     * 加载图片
     */
    public static Bitmap getBitmap(String url) {
        // Opens the URL, decodes the stream, scales the image to 120x150 with filtering, then
        // recycles the full-size original. Any exception, including a null decode result reaching
        // createScaledBitmap, is printed and leaves the return value null.
        Bitmap bmp = null;
        try (InputStream is = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            bmp = Bitmap.createScaledBitmap(bitmap, 120, 150, true);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * shareWay
     *
     * @param shareWay share way;
     *                 wechat wechat friend and wechat room
     *                 copy copy pass link
     *                 sms tip msg
     */
    private void share(String shareWay) {
        JSONArray student_array = Api.getStudentArray();
        List<JSONObject> pass_stu_list = new ArrayList<JSONObject>();//通行证中的学生
        // Wraps both sides in commas so ids match whole entries only. For example, studentids
        // "3,17" becomes ",3,17,"; id 7 looks for ",7," and is not found, while id 17 looks for
        // ",17," and is.
        for (int i = 0; i < student_array.length(); i++) {
            JSONObject sobj = student_array.optJSONObject(i);
            if (("," + pass.optString("studentids") + ",").indexOf("," + sobj.optInt("id") + ",") > -1)
                pass_stu_list.add(sobj);
        }
        int stuCount = pass_stu_list.size();
        String stuNames = "";
        // Each name is added with a leading comma, which is stripped after the loop. Only the
        // first student triggers the photo download.
        for (int i = 0; i < stuCount; i++) {
            stuNames += "," + pass_stu_list.get(i).optString("name");
            if (i == 0) {
                stuJsonObject = pass_stu_list.get(i);
                new Thread(loadImgTask).start();
            }
        }
        // ",Ann,Bob" becomes "Ann,Bob"; with no students the string stays empty.
        if (stuNames.equals("")) stuNames = "";
        else stuNames = stuNames.substring(1);
        String title = getString(R.string.title_pass, stuNames);
        String descr = getString(R.string.label_validdate) + ": " + pass.optString("expirationTimeString");
        // The public link is built from the pass's rndcode, the same value later recorded by
        // recordShare.
        String linkUrl = "http://app.example:8086/sasapi0/fp/" + pass.optString("rndcode");
        String linkLabel = getString(R.string.label_linkurl) + ": " + linkUrl;
        if (shareWay.equalsIgnoreCase("wechat")) {
            // Without WeChat installed the method returns before sending, so no share is recorded.
            if (!wxShare.getApi().isWXAppInstalled()) {
                Toast.makeText(PickupPasssetActivity.this, R.string.tip_uninstalled_wechat, Toast.LENGTH_SHORT).show();
                return;
            }
            // thumb was requested only moments earlier on another thread, so it may still be null
            // or left over from an earlier share.
            wxShare.shareWeb(linkUrl, title, descr + ", " + linkLabel, thumb);
            recordShare(pass.optString("rndcode"));
        } else if (shareWay.equalsIgnoreCase("copy")) {
            ClipboardManager clipboard = (ClipboardManager) PickupPasssetActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("PICKUP PASS", linkUrl));
            Toast.makeText(PickupPasssetActivity.this, R.string.str_copied, Toast.LENGTH_SHORT).show();
            recordShare(pass.optString("rndcode"));
        } else if (shareWay.equalsIgnoreCase("sms")) {
            String phones = pass.optString("phones");
            // Keeps only entries of at least 11 characters and joins them with ";" for the smsto
            // URI. For example, an 11-character entry and a 5-character entry yield just the
            // first. If parsing throws, phones keeps its original comma-separated value.
            try {
                if (phones != null) {
                    List<String> phoneList = Utils.String2List(phones, ",", String.class, false);
                    List<String> phoneArys = new ArrayList<String>();
                    int len = phoneList.size();
                    for (int i = 0; i < len; i++) {
                        if (phoneList.get(i).length() >= 11) {
                            phoneArys.add(phoneList.get(i));
                        }
                    }
                    phones = Utils.List2String(phoneArys, ";", false);

                }
            } catch (Exception e) {
            }
            String msgBody = title + ", " + descr + ", " + linkLabel;
            // Opens the device's SMS composer with the numbers and the body prefilled; sending is
            // left to the user.
            Uri uri = Uri.parse("smsto:" + phones);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", msgBody);
            this.startActivityForResult(intent, 1002);//requestCode=1002
            recordShare(pass.optString("rndcode"));
        } else {
            // Reached for any code other than wechat, copy or sms.
            Toast.makeText(PickupPasssetActivity.this, R.string.str_selecthowtoshare, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 共享服务
     */
    class shareService {
        /**
         * 执行共享
         */
        @JavascriptInterface
        public void doShare() {
            // Reset first, so a failed or empty fetch cannot reuse the previous pass.
            pass = null;
            // Bridge methods run off the UI thread, so the dialog must be posted through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prgDlg = ProgressDialog.show(PickupPasssetActivity.this, null, getString(R.string.server_loading));
                }
            });
            Api.GetFamilypass(new Api.IListener() {
                @Override
                public void onResult(boolean success, String message, Object extend) {
                    if (prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
                    if (success) {
                        if (extend != null) {
                            JSONObject jobj = (JSONObject) extend;
                            pass = jobj.optJSONObject("pass");
                        }
                        if (pass != null) {
                            // The checks run in order: students, then phones, then expiry.
                            Date expAt = Utils.String2Date("yyyy-MM-dd", pass.optString("expirationTimeString"));
                            if (pass.optString("studentids").equals("")) {
                                Toast.makeText(PickupPasssetActivity.this, R.string.str_pass_nostudent, Toast.LENGTH_LONG).show();
                            } else if (pass.optString("phones").equals("")) {
                                Toast.makeText(PickupPasssetActivity.this, R.string.str_pass_nophones, Toast.LENGTH_LONG).show();
                            } else if (expAt == null || expAt.getTime() + DateUtils.DAY_IN_MILLIS <= System.currentTimeMillis()) {
                                Toast.makeText(PickupPasssetActivity.this, R.string.str_pass_expired, Toast.LENGTH_LONG).show();
                            } else {
                                //sharedialog
                                new AlertDialog.Builder(PickupPasssetActivity.this).setTitle(R.string.title_pass_share)
                                        .setItems(R.array.arr_shareway, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // arr_shareway_code is read by the same index as the
                                                // displayed arr_shareway labels, so both arrays must
                                                // keep the same order and length.
                                                String[] values = getResources().getStringArray(R.array.arr_shareway_code);
                                                if (values[which] != null) share(values[which]);
                                            }
                                        }).show();//AlertDialog
                            }

                        } else {
                            Toast.makeText(PickupPasssetActivity.this, R.string.str_pass_nofound, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //tip error
                        Toast.makeText(PickupPasssetActivity.this, R.string.msg_getmessage_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
