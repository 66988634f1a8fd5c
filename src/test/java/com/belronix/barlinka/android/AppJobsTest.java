/*
 * Drives the page-facing WebBridge calls that need no server reply, and checks their effect on the
 * Robolectric activity or on the text sent back to the page. Each test gets a fresh AppHost from
 * HostedTest, so nobody is logged in unless the test calls host.login itself.
 */
package com.belronix.barlinka.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.view.WindowManager;

import com.belronix.barlinka.android.util.AppInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The page's ItgTpt calls that need no server answer. */
public class AppJobsTest extends HostedTest {

    @Test
    public void appParametersAreKept() {
        page.setAppParameter("theme", "default");
        assertEquals("default", page.getAppParameter("theme"));
        // A parameter that was never set reads back as null, not as an empty string.
        assertEquals(null, page.getAppParameter("unset"));
    }

    @Test
    public void deviceAndAppInfoBeforeLogin() throws Exception {
        assertNotNull(page.getDeviceId());
        JSONObject status = new JSONObject(page.getDeviceStatus());
        assertEquals("80% charging", status.getString("batteryStatus"));
        assertEquals("unknown", status.getString("location"));
        assertEquals("Waiting:0,Sent:0", status.getString("messageQueue"));
        // The login time is empty because nobody has logged in yet.
        assertEquals("", status.getString("loginTime"));
        assertEquals("[\"default\"]", page.getCssFileList());
    }

    @Test
    public void deviceLogKeepsTheStartAndThePageLines() throws Exception {
        page.addLogs("page says hello");
        String logs = page.getLogs(0);
        assertTrue(logs, logs.contains("page says hello"));
        // The boot line written by Bootstrapper.start carries the version name and code in the
        // form 1.0 (1).
        assertTrue(logs, logs.contains("app start version=1.0 (1)"));
        assertEquals(1, new JSONObject(page.getLogs(1)).getJSONArray("list").length());
    }

    @Test
    public void screenCallsAndWindowEvents() {
        page.keepScreenOn(true);
        // Only the FLAG_KEEP_SCREEN_ON bit is tested, so other window flags do not affect the
        // result.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.keepScreenOn(false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // In the page's orientation codes, 2 asks for landscape and 1 for portrait.
        page.setScreenOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        page.setScreenOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());

        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.activity.onConfigurationChanged(landscape);
        String received = host.received();
        // The event value is the Configuration orientation constant as text, and
        // ORIENTATION_LANDSCAPE is 2.
        assertTrue(received, received.contains("nativeDataReceived(\"window\",\"orientation\",\"2\",\"\")"));
        host.activity.onWindowFocusChanged(false);
        received = host.received();
        assertTrue(received, received.contains("nativeDataReceived(\"window\",\"focus\",\"false\",\"\")"));
    }

    @Test
    public void barcodeScanResultReachesTheNamedFunction() {
        page.photoBarcode("onScan");
        Intent scan = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // An empty scan result must not call the named function at all.
        shadowOf(host.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
        assertFalse(host.received().contains("onScan("));
        // The scan is requested again before the second result, and the function receives that
        // result as a quoted string.
        page.photoBarcode("onScan");
        shadowOf(host.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9300000000001"));
        assertTrue(host.received().contains("onScan(\"9300000000001\")"));
    }

    @Test
    public void audioPlaysOnceLoaded() {
        // The path lacks the android_asset prefix, so AppInitializer loads it as a file path.
        page.playAudio("/sdcard/alert.ogg", 0.5f, 0.7f, 2);
        SoundPool pool = ReflectionHelpers.getStaticField(AppInitializer.class, "soundPool");
        // Nothing plays until the pool reports the load; the completion listener then plays the
        // sound with the given volumes.
        assertFalse(shadowOf(pool).wasPathPlayed("/sdcard/alert.ogg"));
        shadowOf(pool).notifyPathLoaded("/sdcard/alert.ogg", true);
        assertEquals(0.7f, shadowOf(pool).getPathPlaybacks("/sdcard/alert.ogg").get(0).rightVolume, 0f);
    }

    @Test
    public void openUrlFillsTheCredentials() throws Exception {
        host.login("demo", "demo123");
        // The {user} and {password} placeholders are filled from the session that host.login
        // started.
        page.openUrl("https://reports.example/ewd?user={user}&password={password}");
        assertEquals("https://reports.example/ewd?user=demo&password=demo123",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void installedAppsAndExit() {
        // The app's own package counts as installed, while an unknown package does not.
        assertTrue(page.isAppInstalled("com.belronix.barlinka.android"));
        assertFalse(page.isAppInstalled("com.example.absent"));
        page.exit();
        assertTrue(host.activity.isFinishing());
    }
}
