package com.belronix.barlinka.android.service;

import android.app.NotificationManager;
import android.content.Context;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** Subscription packages and notifications. */
public class SubscriptionManager {

    /**
     * Volatile because a fetch replaces the whole array, so readers on other threads see the new
     * reference.
     */
    public static volatile JSONArray subscriptionPackages = new JSONArray();

    private static long[] pollDelaysMs = {0, 100, 200, 300};
    private static long[] retryDelaysMs = {0, 100, 200, 300};

    /** Resets the subscription state; currently does nothing. */
    public static void reset() {
    }

    /**
     * Fetches subscription packages from the server into the in-memory model. Returns true when the
     * packages were obtained successfully.
     */
    public static boolean fetchSubscriptionPackages() {
        JSONObject json = ApiUtil.newJsonObject();
        DeviceInfo.addDeviceInfo(json);
        try {
            // Any exception here leaves the current packages untouched and the method returns
            // false.
            JSONObject result = LoginTask.requestJson("subscription/packages", json, true);
            // A missing or non-numeric resultCode reads as -1, so only an explicit 0 with an array
            // under data counts as success.
            JSONArray data = result == null ? null : result.optJSONArray("data");
            if (data != null && result.optInt("resultCode", -1) == 0) {
                subscriptionPackages = data;
                return true;
            }
        } catch (Exception e) {
            // keep current packages
        }
        return false;
    }

    /** Cancels any active notifications. */
    public static void cancelNotifications() {
        // Needs MainActivity.instance to be set.
        NotificationManager nm = (NotificationManager) MainActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

}
