/*
 * Receives the WeChat SDK's callbacks. handleIntent parses the launching intent, and any later one
 * in onNewIntent, and calls this handler. onResp wraps each response in WxShare.Response and
 * broadcasts it under WxShare.ACTION_SHARE_RESPONSE, then closes. Requests arriving through onReq
 * are ignored.
 */
package org.selroria.tms.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.selroria.tms.util.Config;
import org.selroria.tms.util.WxShare;

/**
 * WeChat's answer entry: hands each answer on to WxShare's listeners.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Config.WECHATAPPID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, not the first one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        sendBroadcast(new Intent(WxShare.ACTION_SHARE_RESPONSE).putExtra(WxShare.EXTRA_RESULT, new WxShare.Response(resp)));
        // The activity shows nothing, so it closes as soon as the response has been broadcast.
        finish();
    }
}
