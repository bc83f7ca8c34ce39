/*
 * Stand-in for the push SDK's JPushInterface, which is not served by any registry. It keeps, in
 * this process, the state that the app's calls set: push stopped or not, the alias, the badge.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static boolean stopped = false;
    private static String alias;
    private static int aliasSequence;
    private static int badgeNumber;

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
        aliasSequence = sequence;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    public static String getAlias() {
        return alias;
    }

    public static int getAliasSequence() {
        return aliasSequence;
    }

    public static int getBadgeNumber() {
        return badgeNumber;
    }
}
