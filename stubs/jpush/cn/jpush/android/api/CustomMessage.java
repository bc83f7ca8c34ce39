/* Stand-in for the push SDK's CustomMessage: the app only passes it along. */
package cn.jpush.android.api;

public class CustomMessage {
}
