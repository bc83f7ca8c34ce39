/* Stand-in for the push SDK's CmdMessage: the app only passes it along. */
package cn.jpush.android.api;

public class CmdMessage {
}
