/*
 * Static monitor with fixed platform and channel strings; every event method, from initMonitor
 * through onPurchase, only writes a debug log line tagged "TAG" and ignores its arguments.
 */
package com.garbelia.u2monitor;

import android.content.Context;
import android.util.Log;

public class U2Monitor {
    private static Context context;
    private static String platform = "1002";
    private static String channel = "haoyoukuaibao";

    /**
     * Overwrites the single shared static context, so a later call replaces an earlier one.
     */
    public static void setContext(Context context) {
        U2Monitor.context = context;
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * Returns the same value as getChannel, since no separate child channel is kept.
     */
    public static String getChildChannel() {
        return channel;
    }

    public static void initMonitor() {
        Log.d("TAG", "U2Monitor.initMonitor");
    }

    public static void onResume() {
        Log.d("TAG", "U2Monitor.onResume");
    }

    public static void onPause() {
        Log.d("TAG", "U2Monitor.onPause");
    }

    public static void onRegister(String userId, boolean isSuccess) {
        Log.d("TAG", "U2Monitor.onRegister");
    }

    public static void onPurchase(String orderId, String chargeId, String currency, String price, boolean isSuccess, int resultcode) {
        Log.d("TAG", "U2Monitor.onPurchase");
    }
}
