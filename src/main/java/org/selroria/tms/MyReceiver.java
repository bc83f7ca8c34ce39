/*
 * Handles push-service broadcasts by intent action and keeps the launcher badge in step with a
 * shared unread counter. Arrivals raise Config.message_count and an opened notification lowers it,
 * and each change is passed to ShortcutBadger. Opening a notification forwards the push extras to
 * LoginActivity. Helpers dump a bundle as text and post a local notification with an intent that
 * carries the opened action.
 */
package org.selroria.tms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.selroria.tms.util.Config;

@Deprecated
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	private int notificationId = 0;

	private int badgeCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			// Tells in-app listeners of the refresh action that a new item arrived.
			context.sendBroadcast(new Intent("org.selroria.tms.message_ref"));
			processCustomMessage(context, bundle);
			// The counter is static in Config, so it outlives this receiver instance and is shared
			// with the rest of the app.
			Config.message_count++;
			// Badge errors are swallowed so an unsupported launcher cannot stop the rest of the
			// handling.
			try {
				ShortcutBadger.applyCount(context, Config.message_count);
			} catch (Exception e) {
			}
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			context.sendBroadcast(new Intent("org.selroria.tms.message_ref"));
			Config.message_count++;
			try {
				ShortcutBadger.applyCount(context, Config.message_count);
			} catch (Exception e) {
			}

		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			// Clamped at zero: with a count of 0, opening gives -1, which is reset to 0, so the
			// badge never gets a negative number.
			Config.message_count--;
			if (Config.message_count < 0) {
				Config.message_count = 0;
			}
			try {
				ShortcutBadger.applyCount(context, Config.message_count);
			} catch (Exception e) {
			}
			Intent i = new Intent(context, LoginActivity.class);
			bundle.putInt("push", 0);
			i.putExtras(bundle);
			// NEW_TASK is required to start an activity from a receiver context, which has no task
			// of its own; CLEAR_TOP drops activities above an existing LoginActivity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			context.sendBroadcast(new Intent("org.selroria.tms.message_ref"));
		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// NOTIFICATION_ID and CONNECTION_CHANGE are read with their own types; every other key
			// goes through getString, which yields null for non-string values.
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	NotificationManager mManager;
	Notification.Builder mBuilder;
	Notification mNotification;

	private void getNotification(Context context, String title, String message, int nth) {
		if (mManager == null) {
			mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Removes any notification already shown under this id before posting the new one.
		mManager.cancel(nth);
		mBuilder = new Notification.Builder(context);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mNotification = mBuilder.build();
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		intent.setAction("cn.jpush.android.intent.NOTIFICATION_OPENED");
		intent.addCategory("org.selroria.tms");
		Bundle extras = new Bundle();
		extras.putInt("cn.jpush.android.NOTIFICATION_ID", nth);
		intent.putExtras(extras);
		// Using nth as the request code keeps one pending intent per id; FLAG_UPDATE_CURRENT
		// overwrites the extras of an existing one.
		PendingIntent p = PendingIntent.getBroadcast(context, nth, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(p);
		mManager.notify(nth, mNotification);
	}

	private void processCustomMessage(Context context, Bundle bundle) {
	}
}
