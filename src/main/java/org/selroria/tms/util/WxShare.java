/*
 * Sends text and web-page shares to the WeChat chat scene through the open SDK and reports the
 * outcome to a listener. register registers the app id and starts a receiver for broadcasts with
 * action ACTION_SHARE_RESPONSE; unregister undoes both. Each broadcast carries a Response under
 * EXTRA_RESULT, a Parcelable copy of the SDK's BaseResp. ResponseReceiver turns its errCode into
 * onSuccess, onCancel or onFail on the listener set with setListener.
 */
package org.selroria.tms.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享工具
 */

public class WxShare {

    public static final String APP_ID = Config.WECHATAPPID;
    public static final String ACTION_SHARE_RESPONSE = "action_wx_share_response";
    public static final String EXTRA_RESULT = "result";
    private final IWXAPI api;
    private final Context context;
    private ResponseReceiver receiver;
    private OnResponseListener listener;

    public WxShare(final Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID);
        this.context = context;
    }

    public WxShare register() {
        api.registerApp(APP_ID);
        receiver = new ResponseReceiver();
        IntentFilter filter = new IntentFilter(ACTION_SHARE_RESPONSE);
        // From Android 13 the receiver is registered as not exported; older versions instead
        // require senders to hold a package-specific permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        return this;
    }

    public void unregister() {
        // Both calls sit in one try, so unregistering without a prior register is caught and
        // printed rather than thrown.
        try {
            api.unregisterApp();
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WxShare share(String str) {
        WXTextObject wxText = new WXTextObject();
        wxText.text = str;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxText;
        msg.description = str;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "text" followed by the current millisecond clock, which gives each
        // request a time-based id.
        req.transaction = buildTransaction("text");
        req.message = msg;
        // WXSceneSession sends to a chat, not to the timeline or to favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //调用api接口，发送数据到微信
        api.sendReq(req);
        return this;
    }

    public WxShare shareWeb(String url, String title, String description, Bitmap thumbImg) {
        WXWebpageObject webObject = new WXWebpageObject();
        webObject.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webObject);
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = Config.buildWechatTransaction("PassShare");
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // The thumbnail is optional and is attached only when it is given; the transaction id
        // comes from Config.buildWechatTransaction with the "PassShare" prefix.
        if(thumbImg != null) {
            message.setThumbImage(thumbImg);
        }
        api.sendReq(req);
        return this;
    }

    public IWXAPI getApi() {
        return api;
    }


    public void setListener(final OnResponseListener listener) {
        this.listener = listener;
    }

    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public interface OnResponseListener {

        void onSuccess();

        void onFail(String msg);

        void onCancel();
    }

    /**
     * Every field is copied out of the SDK response at construction, including the results of
     * getType() and checkArgs(), so the overridden getters answer from stored values even after
     * the object is rebuilt from a Parcel.
     */
    public static class Response extends BaseResp implements Parcelable {
        public int errCode;
        public String errStr;
        public String transaction;
        public String openId;
        private int type;
        private boolean checkResult;

        public Response(final BaseResp resp) {
            super();
            errCode = resp.errCode;
            errStr = resp.errStr;
            transaction = resp.transaction;
            openId = resp.openId;
            type = resp.getType();
            checkResult = resp.checkArgs();
        }

        public int getType() {
            return type;
        }

        public boolean checkArgs() {
            return checkResult;
        }

        /**
         * Parcelable requires this CREATOR so that getParcelableExtra in the receiver can rebuild
         * a Response.
         */
        public static final Creator<Response> CREATOR = new Creator<Response>() {
            public Response createFromParcel(final Parcel source) {
                return new Response(source);
            }

            public Response[] newArray(final int size) {
                return new Response[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match the Parcel constructor exactly; the boolean travels as a
         * byte, 1 or 0, and is read back as non-zero.
         */
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(errCode);
            dest.writeString(errStr);
            dest.writeString(transaction);
            dest.writeString(openId);
            dest.writeInt(type);
            dest.writeByte((byte) (checkResult ? 1 : 0));
        }

        protected Response(final Parcel in) {
            errCode = in.readInt();
            errStr = in.readString();
            transaction = in.readString();
            openId = in.readString();
            type = in.readInt();
            checkResult = in.readByte() != 0;
        }
    }

    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Response resp = intent.getParcelableExtra(EXTRA_RESULT);
            // With no listener set, the response is ignored.
            if (listener != null) {
                // ERR_OK and ERR_USER_CANCEL get their own callbacks. Every other code goes to
                // onFail with a fixed message: one for auth denied, one for unsupported, and a
                // general one for the rest.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    listener.onSuccess();
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    listener.onCancel();
                } else {
                    String info;
                    switch (resp.errCode) {
                        case BaseResp.ErrCode.ERR_AUTH_DENIED:
                            info = "发送被拒绝";
                            break;
                        case BaseResp.ErrCode.ERR_UNSUPPORT:
                            info = "不支持错误";
                            break;
                        default:
                            info = "发送返回";
                            break;
                    }
                    listener.onFail(info);
                }
            }
        }
    }
}
