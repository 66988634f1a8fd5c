package com.belronix.barlinka.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.webkit.JsPromptResult;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.js.BluetoothBridge;
import com.belronix.barlinka.android.js.WebBridge;
import com.belronix.barlinka.android.service.LoginTask;
import com.belronix.barlinka.android.service.MsgQueueService;

import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's and the page's part under Robolectric, which stands in for Android: starts
 * MainActivity against an EwdServer, opens the page's side of the bridge, and collects what
 * native code sends to the page.
 */
public class AppHost {
    public final EwdServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final SystemWebView webView;
    /** The page's ItgTpt and Bluetooth interfaces. */
    public final WebBridge page;
    public final BluetoothBridge bluetooth;
    private final StringBuilder received = new StringBuilder();

    public AppHost() throws Exception {
        server = new EwdServer();
        LoginTask.serverUrl = server.apiUrl();
        LoginTask.downloadUrl = server.downloadUrl();
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3a9c2b7d1e6a05");
        // The system keeps the battery state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        page = (WebBridge) shadow.getJavascriptInterface("ItgTpt");
        bluetooth = (BluetoothBridge) shadow.getJavascriptInterface("Bluetooth");
        // The page's own cordova.js picks Cordova's eval bridge mode on load; Robolectric runs
        // no page script, so the host makes that call for it.
        shadow.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/login.html", "", "gap_init:3",
                new JsPromptResult(result -> { }));
        received();
    }

    /** Everything sent to the page so far. */
    public String received() {
        ShadowLooper.idleMainLooper();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && !js.isEmpty()) {
            received.append(js).append('\n');
            webView.evaluateJavascript("", null);
        }
        return received.toString();
    }

    /** Waits up to 20 seconds for text to reach the page. */
    public String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 400 && !received().contains(text); i++) {
            Thread.sleep(50);
        }
        return received();
    }

    /** Logs in through the page's interface and waits for the answer. */
    public String login(String user, String password) throws InterruptedException {
        page.userLogin(user, password);
        return waitFor("\"login\"");
    }

    /** Starts the queue service that the app asked Android to start, as the system would. */
    public MsgQueueService startQueueService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        ServiceController<MsgQueueService> service = Robolectric.buildService(MsgQueueService.class, intent).create();
        service.startCommand(0, 1);
        return service.get();
    }

    /** Stops the queue's thread and waits for it, so that it ends nothing of a later start. */
    public void close() throws InterruptedException {
        MsgQueueService.stopPolling();
        Thread thread = ReflectionHelpers.getStaticField(MsgQueueService.class, "pollThread");
        if (thread != null) {
            thread.join(10000);
        }
        server.stop();
    }
}
