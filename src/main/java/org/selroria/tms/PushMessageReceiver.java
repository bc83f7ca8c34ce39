/*
 * Handles JPush callbacks, keeping the shared unread counter Config.message_count in step with the
 * launcher badge. Arrival raises the counter and broadcasts a refresh; opening a notification
 * lowers it and starts the login screen. An alias failure with one of three listed codes schedules
 * one retry. The other callbacks do nothing beyond their superclass.
 */
package org.selroria.tms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;

/**
 * Function: 处理通知栏点击事件
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // Listeners for this action can refresh their message views; the broadcast is sent before
        // the counter changes.
        context.sendBroadcast(new Intent("org.selroria.tms.message_ref"));
        Config.message_count += 1;
        // The two badge updates are wrapped separately, so a launcher that rejects one API still
        // gets the other.
        try {
            JPushInterface.setBadgeNumber(context, Config.message_count);
        } catch (Exception ex) {
        }
        try {
            ShortcutBadger.applyCount(context, Config.message_count);
        } catch (Exception ex) {
        }
    }

    //通知栏点击事件
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {

        Bundle bundle = new Bundle();
        // The decrement is clamped, so a tap with the counter at 0 leaves it at 0 rather than -1.
        Config.message_count -= 1;
        if (Config.message_count < 0) Config.message_count = 0;
        try {
            JPushInterface.setBadgeNumber(context, Config.message_count);
        } catch (Exception ex) {
        }
        try {
            ShortcutBadger.applyCount(context, Config.message_count);
        } catch (Exception ex) {
        }

        // Starting from a receiver context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes
        // activities above an existing LoginActivity. The "push" extra is set to 0.
        Intent intent = new Intent(context, LoginActivity.class);
        bundle.putInt("push", 0);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage message) {
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    @Override
    public void onRegister(Context context, String registrationId) {
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
    }

    private void processCustomMessage(Context context, CustomMessage message) {

    }

    /***
     * 当连接状态发生变化时回调此方法
     ***/
    @Override
    public void onConnected(Context context, boolean isConnected) {
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage message) {
        super.onTagOperatorResult(context, message);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
        super.onCheckTagOperatorResult(context, message);
    }

    @Override
    public void onAliasOperatorResult(final Context context, JPushMessage message) {
        // Only these three codes schedule a retry, one per failure. After 20 seconds the
        // main-looper task sets the alias again with sequence 2, and only if Api.GetAid() is
        // non-null at that time. Other codes pass straight to super.
        if (message.getErrorCode() == 6002 || message.getErrorCode() == 6022 || message.getErrorCode() == 6014) {
            //20秒之后发起重试
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Api.GetAid() != null)
                        JPushInterface.setAlias(context, 2, Api.GetAid());
                }
            }, 20 * 1000);
        }
        super.onAliasOperatorResult(context, message);

    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
        super.onMobileNumberOperatorResult(context, message);
    }
}
