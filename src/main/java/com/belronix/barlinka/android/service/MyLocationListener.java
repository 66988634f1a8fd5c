/*
 * Receives fixes from the provider that LocationService.startUpdates registered and drops those
 * isBadFix rejects. It adds up the distance between accepted fixes and queues an empty "ping"
 * message for MsgProcessThread, at most once per interval. getDistance and getDuration feed
 * LocationService.getTravelSummary.
 */
package com.belronix.barlinka.android.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.belronix.barlinka.android.util.ApiUtil;

import java.util.Date;

import org.json.JSONObject;

class MyLocationListener implements LocationListener {

    private MsgQueueDbHelper queue = null;
    /**
     * The interval is in milliseconds; startUpdates passes the GPS polling interval, which is at
     * least 20000.
     */
    private long pingInterval = 60000;
    private long lastUpdateTime= 0;
    private long lastPingTime = 0;
    private long startTime = 0;
    private Location lastLocation = null;
    /**
     * The distance is in metres, summed over accepted fixes only.
     */
    private float distanceTravelled;
    protected MyLocationListener(long interval) {
        queue = new MsgQueueDbHelper();
        pingInterval = interval;
        startTime = 0;
        lastUpdateTime=0;
        lastLocation = null;
    }

    public float getDistance()
    {
        return distanceTravelled;
    }

    public long getDuration()
    {
        // Wall-clock milliseconds from the first to the latest accepted fix. It stays 0 until a
        // second fix is accepted.
        return lastUpdateTime-startTime;
    }

    @Override
    public void onLocationChanged(Location location) {
        // called when a new location is found by the location provider.
        long currentTime = (new Date()).getTime();
        // The check compares against the last accepted fix, so a rejected fix never becomes the
        // reference point.
        if (LocationService
                .isBadFix(lastLocation, location)) {
            return;
        }
        if (lastLocation == null) {
            startTime = currentTime;
        } else {
            distanceTravelled += LocationService
                    .distanceBetween(location, lastLocation);
        }
        lastLocation = location;
        // The gap is measured from the previous ping; the first accepted fix always queues a ping
        // because lastPingTime starts at 0.
        if ((currentTime - lastPingTime) >= pingInterval) {
            lastPingTime = currentTime;
            try {
                JSONObject params = ApiUtil.newJsonObject();
                queue.insertMessage("ping", new Date().getTime(), params);
            } catch (Exception ex) {
                DeviceInfo.log("MyLocationListener", "insertGpsIntoQueue failed:"
                        + ex.getMessage());
            }
        }
        lastUpdateTime = currentTime;
    }

    @Override
    public void onProviderDisabled(String provider) {
        DeviceInfo.log("MyLocationListener", "location service[" + provider + "] disabled.");
    }

    @Override
    public void onProviderEnabled(String provider) {
        DeviceInfo.log("MyLocationListener", "location service[" + provider + "] enabled.");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
