package com.belronix.barlinka.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
    public void startLoadsLoginPageWithBothInterfaces() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(100));
        assertEquals("file:///android_asset/www/login.html", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("Bluetooth"));
        WebBridge bridge = (WebBridge) page.getJavascriptInterface("ItgTpt");
        assertEquals("1.0 (2020-09-24 01:00)", bridge.getAppVersion());
    }
}
