/*
 * Hosts the Cordova web view, exposes Java bridge objects to its JavaScript, and pushes native
 * events into the page by evaluating calls to the page function nativeDataReceived. onCreate must
 * run first, because it sets the static instance that sendToWeb and evaluateJs use, then resets
 * preferences, registers the bridges and loads the login page. A barcode scan started by startScan
 * returns through onActivityResult under request code 20 and is handed to the JavaScript function
 * named when the scan started. Configuration and focus changes are forwarded to the page as
 * "window" events.
 */
package com.belronix.barlinka.android;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.belronix.barlinka.android.util.AppInitializer;
import com.belronix.barlinka.android.util.ApiUtil;
import com.belronix.barlinka.android.js.BluetoothBridge;
import com.belronix.barlinka.android.js.WebBridge;
import com.belronix.barlinka.android.service.DeviceInfo;
import com.belronix.barlinka.android.service.SessionManager;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

/**
 * The main activity.
 */
public class MainActivity extends CordovaActivity {
    /**
     * Set in onCreate; the static helpers reach the web view through it, so a call before then
     * fails inside evaluateJs and is only logged.
     */
    public static MainActivity instance;

    private void initWebInterfaces() {
        // Unwraps the Cordova engine down to the Android WebView; the casts assume the system web
        // view engine and throw ClassCastException with any other.
        SystemWebView v = (SystemWebView) ((SystemWebViewEngine) ((CordovaWebViewImpl) appView).getEngine()).getView();
        // The objects appear to page scripts under these global names, Bluetooth and ItgTpt.
        v.addJavascriptInterface(new BluetoothBridge(), "Bluetooth");
        v.addJavascriptInterface(new WebBridge(), "ItgTpt");
    }

    public static void sendToWeb(String oType, String oIndex, String event, String data, boolean sent) {
        StringBuffer res = new StringBuffer(50);
        // For example, sendToWeb("window", "focus", "true", "", false) evaluates
        // nativeDataReceived("window","focus","true",""); a null argument becomes the quoted text
        // "null".
        res.append("nativeDataReceived(").append(JSONObject.quote(String.valueOf(oType))).append(",")
                .append(JSONObject.quote(String.valueOf(oIndex))).append(",")
                .append(JSONObject.quote(String.valueOf(event))).append(",");
        // When sent is true, data is inserted unquoted, so the caller must pass a valid JavaScript
        // expression such as JSON text.
        if (sent) {
            res.append(data);
        } else {
            res.append(JSONObject.quote(String.valueOf(data)));
        }
        res.append(")");
        evaluateJs(res.toString());
    }

    private static void evaluateJs(String s) {
        try {
            instance.appView.sendJavascript(s);
        } catch (Throwable e) {
            DeviceInfo.log("MainAct", "sendJavascript[" + s + "]failed:" + ApiUtil.exceptionMessage(e));
        }
    }

    /**
     * Only one pending scan is tracked; a second startScan before a result replaces the name.
     */
    private String scanCallback = null;

    /**
     * Starts the barcode scanner; the result is passed to the named JavaScript function.
     */
    public void startScan(String callbackName) {
        // Without camera permission nothing is launched or stored, and no callback will run.
        if (!DeviceInfo.checkPermission(Manifest.permission.CAMERA, true)) {
            return;
        }
        // An external scanner app must handle this action; if none is installed,
        // startActivityForResult throws ActivityNotFoundException.
        Intent intent    = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_FORMATS", "EAN_13,EAN_8,CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        scanCallback = callbackName;
        startActivityForResult(intent, 20);
    }

    public void setKeepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other requests, and cancelled or failed scans, go to Cordova's handler; an
        // empty result calls nothing.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            if (contents != null && contents.length() > 0) {
                // The callback name is inserted as given, while the result is quoted: name onScan
                // and result 123 give onScan("123").
                evaluateJs(scanCallback + "(" + JSONObject.quote(contents) + ")");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // A positive value is sent as an orientation event; zero or less sends a screenConfig
        // event with no value.
        int o = WebBridge.toWebOrientation(c.orientation);
        if (o > 0) {
            sendToWeb("window", "orientation", ApiUtil.intToString(o), "", false);
        } else {
            sendToWeb("window", "screenConfig", "", "", false);
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // init creates appView, which initWebInterfaces and sendToWeb need, so it must precede
        // them.
        super.init();
        instance = this;
        DeviceInfo.log("MainAct", "===== start =====");
        AppInitializer.init(this);
        SessionManager.initApp(b);
        // Reset on every start, so previous values never carry over into a new launch.
        SessionManager.savePreference("loginpage", "0");
        SessionManager.savePreference("ewd-history-data", "false");
        // Only the exact text "true" keeps the screen on; a missing preference leaves it off.
        setKeepScreenOn("true".equals(SessionManager.getPreference("keepScreenOn")));
        initWebInterfaces();
        // Loaded last so the page sees the bridges registered just above.
        super.loadUrl("file:///android_asset/www/login.html");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SessionManager.logout();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Preferences are committed whenever the system saves state, before the activity may be
        // killed.
        SessionManager.commitPrefs(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Exceptions from notifying the page are ignored here.
        try {
            sendToWeb("window", "focus", ApiUtil.boolToString(hasFocus), "", false);
        } catch (Throwable e) {}
    }
}
