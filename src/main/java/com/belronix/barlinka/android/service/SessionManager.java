package com.belronix.barlinka.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.bluetooth.BluetoothHelper;
import com.belronix.barlinka.android.bluetooth.handler.DefaultHandler;
import com.belronix.barlinka.android.util.ApiUtil;
import com.belronix.barlinka.android.core.AppStateManager;
import com.belronix.barlinka.android.core.boot.Bootstrapper;
import com.belronix.barlinka.android.js.TTS;

import org.json.JSONArray;

/** User session: preferences, login flag, logout and app init. */
public class SessionManager {

    public static JSONArray cssList;
    public static int cssIndex = 0;
    public static boolean loggedIn = true;

    private static SharedPreferences.Editor prefsEditor(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
    }

    /** Stores a string value in shared preferences. */
    public static void savePreference(String key, String val) {
        // MainActivity.instance must be set before this is called, as the preferences are opened
        // through it.
        SharedPreferences.Editor ed = prefsEditor(MainActivity.instance);
        ed.putString(key, val);
        // apply() writes to disk in the background, but getPreference sees the new value at once.
        ed.apply();
    }

    /** Reads a stored value, or null if it is not set. */
    public static String getPreference(String key) {
        // Same file name as prefsEditor; both must stay in step or reads miss saved values.
        SharedPreferences prefs = MainActivity.instance.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /** Ends the session and stops the session's services. */
    public static void logout() {
        loggedIn = false;
        DeviceInfo.log("Session", "user logout ...");
        MsgQueueService.stopPolling();
        SubscriptionManager.cancelNotifications();
        TTS.stop();
        BluetoothHelper.disconnect(0);
        AppStateManager.clear();
    }

    /** Applies a fresh preferences editor. */
    public static void commitPrefs(Activity activity) {
        prefsEditor(activity).apply();
    }

    /** Initializes the app's services. */
    public static void initApp(Bundle savedInstanceState) {
        // load CSS list
        loadCssList(MainActivity.instance);

        // init text-to-speech
        TTS.init(MainActivity.instance);

        LoginTask.stopQueueService();

        // initialize device information
        DeviceInfo.init(MainActivity.instance);

        Bootstrapper.start();

        // Handler goes under connector id 0, the same id logout disconnects.
        BluetoothHelper.registerConnector(0, new DefaultHandler());
        BluetoothHelper.initAdapter();

        SubscriptionManager.reset();

        EwdCompliance.init();
        AppStateManager.init();
    }

    /** Loads the list of .css theme files bundled in assets/www/css, skipping night-mode variants. */
    private static void loadCssList(Context context) {
        try {
            // If listing throws, cssList is never reassigned and keeps its previous value, which
            // is null before the first successful load.
            String[] cssFileList = context.getAssets().list("www/css");
            cssList = new JSONArray();
            int cssIndex = 0;
            for (String fileName : cssFileList) {
                // Night-mode files are left out, so "dark.css" is listed but "dark-nightmode.css"
                // is not.
                if (fileName.endsWith(".css") && !fileName.endsWith("-nightmode.css")) {
                    // Drops the four-character ".css" suffix, e.g. "dark.css" becomes "dark".
                    cssList.put(cssIndex++, fileName.substring(0, fileName.length() - 4));
                }
            }
            DeviceInfo.log("Session", "loadCssList ok");
        } catch (Exception e) {
            DeviceInfo.log("Session", "loadCssList failed:" + ApiUtil.exceptionMessage(e));
        }
    }
}
