/*
 * Stand-in for the push SDK's JPushMessageReceiver. The SDK's service is not here: an event
 * reaches the app's receiver as the broadcast cn.jpush.android.intent.RECEIVE_MESSAGE with the
 * extra "event" (arrived, opened, alias; "errorCode" for alias), and is handed to the callback.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This stub dispatches only three events to callbacks; in the SDK, the push service also
        // calls the other callbacks, such as onRegister and onMessage.
        String event = intent.getStringExtra("event");
        if ("arrived".equals(event)) {
            onNotifyMessageArrived(context, new NotificationMessage());
        } else if ("opened".equals(event)) {
            onNotifyMessageOpened(context, new NotificationMessage());
        } else if ("alias".equals(event)) {
            onAliasOperatorResult(context, new JPushMessage(intent.getIntExtra("errorCode", 0)));
        }
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onCommandResult(Context context, CmdMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }
}
