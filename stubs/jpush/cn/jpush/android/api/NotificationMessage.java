/* Stand-in for the push SDK's NotificationMessage: the app only passes it along. */
package cn.jpush.android.api;

public class NotificationMessage {
}
