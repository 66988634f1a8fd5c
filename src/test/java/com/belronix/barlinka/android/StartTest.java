/*
 * Starts MainActivity under Robolectric and checks four things. Its WebView, found by id 100,
 * loaded the bundled login page with both JavaScript interfaces attached; the ItgTpt bridge
 * reports the app version; and the bundled page and cordova.js carry the script tag and the
 * gap_init prompt.
 */
package com.belronix.barlinka.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belronix.barlinka.android.js.WebBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsLoginPageWithBothInterfaces() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the lookup by id.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(100));
        assertEquals("file:///android_asset/www/login.html", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("Bluetooth"));
        WebBridge bridge = (WebBridge) page.getJavascriptInterface("ItgTpt");
        // The exact version string is asserted, so any change to the app's version must be made
        // here too.
        assertEquals("1.0 (2020-09-24 01:00)", bridge.getAppVersion());
        // The page loads Cordova's own cordova.js, which opens its side of the bridge.
        String html = new String(activity.getAssets().open("www/login.html").readAllBytes(), "UTF-8");
        assertTrue(html.contains("<script src=\"cordova.js\"></script>"));
        String cordova = new String(activity.getAssets().open("www/cordova.js").readAllBytes(), "UTF-8");
        assertTrue(cordova.contains("prompt('', 'gap_init:'"));
    }
}
