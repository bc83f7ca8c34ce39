/*
 * Opens the pass, the pickup pass settings and the staff form, so that screens that take WeChat's
 * share answers are alive. It then checks that every receiver registered for
 * WxShare.ACTION_SHARE_RESPONSE is not exported. Three answers (success, user cancel, auth denied)
 * are then fed in through answer(), and each must produce the matching toasts.
 */
package org.selroria.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.selroria.tms.util.WxShare;
import org.selroria.tms.wxapi.WXEntryActivity;

/** WeChat's answer to a share reaches the open screens that share. */
public class WxShareTest extends AppTest {
    @Test
    public void answersReachTheSharingScreens() {
        MainActivity main = PassTest.settings();
        PassActivity pass = PassTest.openPass(main, 0);
        main.findViewById(R.id.ly_epass).performClick();
        PickupPassActivity pickup = next(main, PickupPassActivity.class);
        pickup.findViewById(R.id.btn_op).performClick();
        next(pickup, PickupPasssetActivity.class);
        StaffFormTest.openForm(main);
        // only the app itself hands WeChat's answers on to the screens
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (r.intentFilter.hasAction(WxShare.ACTION_SHARE_RESPONSE))
                assertEquals(Context.RECEIVER_NOT_EXPORTED, r.flags);

        answer(BaseResp.ErrCode.ERR_OK);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.str_share_ok)));
        answer(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.str_share_cancel)));
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED);
        // The denied answer shows two different failure texts, so it is checked once for each
        // string resource, both with the same suffix.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.str_share_fail) + " 发送被拒绝"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.str_share_failed) + " 发送被拒绝"));
    }

    /**
     * WeChat starts the app's WXEntryActivity with the answer, through the SDK's own channel; each
     * of the three open screens then shows one toast.
     */
    static void answer(int errCode) {
        // A fake share response carrying the given error code, written into the bundle that the
        // SDK channel carries.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = "PassShare1";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Reports WeChat's package name so that the SDK sends the answer as if it came from
        // WeChat.
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(wechat, args));
        // The SDK's send is captured as a started activity instead of being launched, so the test
        // builds WXEntryActivity from that intent itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        // Toasts from earlier answers are still counted, so only the increase is checked.
        int toasts = ShadowToast.shownToastCount();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
        // Lets queued main-thread work run, so the answer reaches the open screens before the
        // toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
    }
}
