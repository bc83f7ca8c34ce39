/*
 * Shows the server-rendered pick page in a WebView, with the same settings and loading dialog as
 * the pass screen. It hides the op button and fully tears the WebView down when destroyed.
 */
package org.selroria.tms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/**
 * 接送领取 Activity
 */
public class PickupPickActivity extends BaseActivity {

    private WebView web = null;
    private ProgressDialog prgDlg = null;

    /**
     * 创建函数
     *
     * @param savedInstanceState 保存实例的状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the pass screen layout, which is why the op button has to be hidden below.
        setContentView(R.layout.activity_pickuppass);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        init();
        findViewById(R.id.btn_op).setVisibility(View.GONE);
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
                        // The dialog shown in init() is closed once the page reports 100%
                        // progress.
                        if (prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
                    }
                }
            });
            web.requestFocusFromTouch();

            prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));
            // The URL carries the app language in the path and the current uid and token as query
            // parameters.
            String url = "http://app.example:8086/sasapi0/monitor/pick/" + Config.LANGUAGE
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
    }


    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        if (prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
        if (web != null) {
            //清理界面，清理缓存,释放内存，销毁
            web.clearHistory();
            web.clearCache(true);
            web.loadUrl("about:blank");
            web.freeMemory();
            web.destroy();
            web = null;
        }
        // Replacing the content view removes the destroyed WebView from the hierarchy before
        // super.onDestroy runs.
        setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
