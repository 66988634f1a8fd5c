package com.belronix.barlinka.android.core.boot;

import android.os.Build;

import com.belronix.barlinka.android.service.DeviceInfo;

/** Records the app's start in the device log. */
public class Bootstrapper {

    /** Needs DeviceInfo.init to have read the version and device id. */
    public static void start() {
        DeviceInfo.log("Boot", "app start version=" + DeviceInfo.versionName + " (" + DeviceInfo.versionCode
                + ") build=" + DeviceInfo.appBuild + " device=" + DeviceInfo.deviceId
                + " model=" + Build.MODEL + " Android " + Build.VERSION.RELEASE);
    }
}
