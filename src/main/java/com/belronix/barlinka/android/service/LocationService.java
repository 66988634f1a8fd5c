/*
 * Turns Android location fixes into what the app sends and shows: a position request, an RMC-style
 * NMEA sentence, a one-line display string, and a reverse-geocoded address kept in a shared static
 * field. All state is static. initialize reads limits from the login configuration, records which
 * location features the device has and calls checkLocationStatus, which stores the
 * LocationManager. startUpdates needs that stored manager and registers a MyLocationListener on
 * the first available provider, trying GPS, then network, then passive. The listener calls
 * isBadFix and distanceBetween on every fix, and getTravelSummary reads its totals back.
 */
package com.belronix.barlinka.android.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService {
    // gps accept rules
    private static int maxAccuracy = 500; // in meter
    /**
     * Speed limit in km/h between two consecutive fixes. Like the accuracy limit above, initialize
     * replaces it with the login config value, which defaults to 0; 0 or less turns the check off
     * in isBadFix.
     */
    private static double maxSpeed = 150;// in kmh

    /**
     * Holds the latest successful reverse-geocode response. updateAddress replaces the whole
     * object, and only when the server returns resultCode 0.
     */
    public static JSONObject address = ApiUtil.newJsonObject();
    /**
     * These give the ddMMyy date and HHmmss time fields of the RMC sentence, and initialize
     * switches both to UTC. clockFormat stays in the default zone and is used only by
     * toDisplayString.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private static SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss");


    /**
     * Pads to at least four integer digits and always prints six decimals, e.g. 5.5 becomes
     * 0005.500000 and -33.5 becomes -0033.500000.
     */
    private static final DecimalFormat coordFormat = new DecimalFormat(
            "#0000.000000");
    /**
     * Filled by initialize from the package manager. checkLocationStatus and startUpdates both use
     * the first true flag in the order gps, network, passive.
     */
    private static boolean hasGps = false;
    private static boolean hasNetwork = false;
    private static boolean hasPassive = false;

    /**
     * Stored by checkLocationStatus. startUpdates does nothing, stopUpdates skips removal and
     * getStatus reports invalid while it is null, so initialize has to run first.
     */
    private static LocationManager locationManager = null;
    /**
     * Created by each startUpdates call. It is kept after stopUpdates, so getTravelSummary can
     * still report its totals.
     */
    private static MyLocationListener listener = null;

    /**
     * Multiplying m/s by 3600/1000 gives km/h, and dividing by 1.852 km per nautical mile gives
     * knots: 10 m/s becomes 36 km/h, which is about 19.44 knots.
     */
    private static double toKnots(float speed)// in mps
    {
        // convert to kph
        double speedKph = speed * 60 * 60 / 1000;
        double speedKnots = speedKph / 1.852;
        return speedKnots;
    }

    /**
     * Returns null when fine-location permission is missing or when the system holds no cached GPS
     * fix. It asks only the GPS provider, whatever provider startUpdates chose.
     */
    public static Location getLastLocation() {
        Location loc = null;

        if (!DeviceInfo.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, false)) {
            return null;
        }

        LocationManager lm = (LocationManager) MainActivity.instance
                .getSystemService(Context.LOCATION_SERVICE);
        loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return loc;
    }

    /**
     * Writes absolute degrees as ddmm.mmmmmm, with the sign carried by toHemisphere. For example,
     * 38.87104 splits into 38 degrees and 0.87104 × 60 = 52.2624 minutes, giving 3800 + 52.2624,
     * printed as 3852.262400.
     */
    private static String toNmeaCoordinate(double coord) {
        //
        // e.g. N38deg52.2626
        // 38 is degree and 52.2626 is minutes
        //
        coord = Math.abs(coord);
        int iPart = (int) coord;
        double fPart = coord - iPart;
        coord = iPart * 100 + fPart * 60;

        String text = coordFormat.format(coord);
        return (text);
    }

    /**
     * A coordinate of exactly 0 counts as N or E.
     */
    private static String toHemisphere(double coord, boolean isLatitude) {
        if (isLatitude) {
            return coord < 0 ? "S" : "N";
        } else {
            return coord < 0 ? "W" : "E";
        }
    }

    /**
     * Returns an empty string when location is usable, otherwise a reason. Only the first provider
     * the device has is checked for being enabled. A "disabled" reason takes precedence over a
     * missing permission. The method also stores the LocationManager that the other methods use.
     */
    public static String checkLocationStatus(boolean enableService) {
        String result = "";

        locationManager = (LocationManager) MainActivity.instance
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            result = "Location service not available";
        } else {
            boolean bEnabled = false;
            if (hasGps) {
                // getting GPS status
                bEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
            } else if (hasNetwork) {
                // getting network status
                bEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } else if (hasPassive) {
                // getting passive status
                bEnabled = locationManager
                        .isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            } else {
                // The device reports no location feature, so nothing needs switching on and only
                // the permission decides the result.
                bEnabled = true;
            }

            // Opening the settings screen does not wait for the user, so the returned text still
            // reflects the state before any change.
            if (!bEnabled && enableService) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                MainActivity.instance.startActivity(intent);
            }

            boolean permission = DeviceInfo.checkPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION, enableService);
            if (!bEnabled) {
                result = "Location is disabled";
            } else if (!permission) {
                result = "Location permission not granted";
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * Builds a Position/update request with speed in knots, bearing as direction and the full NMEA
     * sentence. A null location gives null rather than an empty request.
     */
    public static JSONObject toPositionJson(Location location)
            throws JSONException {
        if (location == null) {
            return null;
        }
        JSONObject json = ApiUtil.newJsonObject();
        json.put("reqClass", "Position");
        json.put("reqMethod", "update");
        json.put("longitude", location.getLongitude());
        json.put("latitude", location.getLatitude());
        json.put("speed", toKnots(location.getSpeed()));
        json.put("time", ApiUtil.DateParser.format(new Date(location
                .getTime())));
        json.put("direction", location.getBearing());
        json.put("gprmc", toGprmc(location));
        json.put("provider", location.getProvider());
        json.put("accuracy", location.getAccuracy());
        return json;
    }

    //
    // filter out unqualified sample
    //
    public static boolean isBadFix(Location lastLocation, Location newLocation) {

        // The accuracy test runs even for the first fix. Any fix whose accuracy radius exceeds
        // maxAccuracy metres is dropped.
        if (maxAccuracy > 0) {
            float accuracy = newLocation.getAccuracy();
            if (accuracy > maxAccuracy) {
                return true;
            }
        }

        // With no earlier accepted fix there is nothing to compare against, so only the accuracy
        // test applies.
        if (lastLocation == null) {
            return false;
        }

        // first check the time difference
        long timeDiff = newLocation.getTime() - lastLocation.getTime();
        // A timestamp equal to or earlier than the previous fix is rejected, which also keeps the
        // speed division below from dividing by zero.
        if (timeDiff <= 0) {
            return true;
        }

        if (maxSpeed > 0) {
            // Metres become km and milliseconds become hours. For example, 2500 m in 60000 ms is
            // 2.5 / 0.01667 = 150 km/h, which is not above a limit of 150, so the fix is kept.
            float distance = distanceBetween(lastLocation, newLocation) / 1000;
            double speed = distance / (timeDiff / 3600000d);// KM/H
            if (speed > maxSpeed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives km/h for toDisplayString, e.g. 10 m/s becomes 36.0.
     */
    private static double metersPerSecondToKmh(float mps) {
        // convert to kph
        double speedKph = mps * 60 * 60 / 1000;
        return speedKph;
    }

    /**
     * Returns the distance in metres from Location.distanceTo. The listener sums these values.
     */
    protected static float distanceBetween(Location src, Location dst) {
        return src.distanceTo(dst);
    }

    /**
     * Fields in order: UTC time, status A, latitude and hemisphere, longitude and hemisphere,
     * speed in knots, bearing, UTC date, then mode A. Speed and bearing use Java's default number
     * text rather than fixed decimals.
     */
    public static String toGprmc(Location location) {
        StringBuffer result = new StringBuffer();
        Date date = new Date(location.getTime());

        // $GPRMC,223431,A,3150.5793,N,11711.9177,E,0.06,60.98,091015,,A*60
        result.append("$GPRMC,");
        result.append(timeFormat.format(date));
        result.append(",A");
        result.append(",").append(toNmeaCoordinate(location.getLatitude()));
        result.append(",").append(toHemisphere(location.getLatitude(), true));
        result.append(",").append(toNmeaCoordinate(location.getLongitude()));
        result.append(",").append(toHemisphere(location.getLongitude(), false));
        result.append(",").append(toKnots(location.getSpeed()));
        result.append(",").append(location.getBearing());
        result.append(",").append(dateFormat.format(date));
        // Leaves two empty fields (magnetic variation and its direction) before the final mode
        // letter.
        result.append(",").append(",").append(",").append("A");
        // The checksum is the XOR of the characters between $ and *.
        int checksum = 0;
        // Starting at index 1 skips the '$'. No '*' has been appended yet, so every later
        // character goes into the XOR.
        for (int i = 1; i < result.length(); i++) {
            checksum ^= result.charAt(i);
        }
        // Writes two uppercase hex digits, e.g. a checksum of 0x60 becomes *60.
        result.append(String.format("*%02X", checksum));
        return (result.toString());
    }

    /**
     * Sends the cached GPS position to the reverse-geocode API with the access token. A resultCode
     * other than 0, or a missing one, keeps the previous address. I/O and parse errors propagate
     * to the caller. On success the response is pushed to the web layer.
     */
    public static void updateAddress() throws IOException, JSONException {
        Location lastLocation = getLastLocation();
        // No fix yet, or no permission: no address to look up.
        if (lastLocation == null) {
            return;
        }
        JSONObject params = ApiUtil.newJsonObject();
        params.put("latitude", lastLocation.getLatitude());
        params.put("longitude", lastLocation.getLongitude());
        String resp = LoginTask.sendRequest("util/geocode/reverse", params, false);
        JSONObject respJson = ApiUtil.parseJson(resp);
        if (respJson.optInt("resultCode", -1) != 0) {
            return;
        }
        synchronized (address) {
            address = respJson;
        }
        MainActivity.sendToWeb("itg","location","address",address.toString(),true);
    }

    /**
     * Gives local clock time, raw signed degrees and km/h, e.g.
     * 14:03:07(0038.871043,-0077.036500)36.0kmh.
     */
    public static String toDisplayString(Location location) {
        StringBuffer result = new StringBuffer();
        Date date = new Date(location.getTime());
        result.append(clockFormat.format(date)).append("(");
        result.append(coordFormat.format(location.getLatitude())).append(",");
        result.append(coordFormat.format(location.getLongitude())).append(")");
        result.append(metersPerSecondToKmh(location.getSpeed())).append("kmh");
        return (result.toString());
    }

    /**
     * Needs a completed login for the limits. Before login, getConfigInt and getConfigDouble
     * return 0, which disables both fix filters. The final checkLocationStatus(true) may open the
     * location settings and request permission.
     */
    public static void initialize() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        maxAccuracy = LoginTask.getConfigInt("maxGpsDataAccuracy",
                0);
        maxSpeed = LoginTask.getConfigDouble("maxGpsMovingSpeed",
                0.0);

        PackageManager pm = MainActivity.instance.getApplicationContext()
                .getPackageManager();
        hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        hasNetwork = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
        hasPassive = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);

        checkLocationStatus(true);
    }

    /**
     * Each call registers a new listener and overwrites the reference, so its totals start again
     * from zero.
     */
    public static void startUpdates() {
        if (locationManager == null) {
            return;
        }

        int gpsPollingInterval = LoginTask.
                getConfigInt("gpsPollingRate", 0);
        // The configured interval is in seconds, with a floor of 20. A configured 5, or a missing
        // value, becomes 20 seconds.
        gpsPollingInterval = Math.max(gpsPollingInterval, 20);

        String providerId = null;
        if (hasGps)
            providerId = LocationManager.GPS_PROVIDER;
        else if (hasNetwork)
            providerId = LocationManager.NETWORK_PROVIDER;
        else if (hasPassive)
            providerId = LocationManager.PASSIVE_PROVIDER;

        DeviceInfo.log("LocationService", "location provider=" + providerId);

        // With no location feature there is no provider, so nothing is registered and the previous
        // listener reference stays.
        if (!ApiUtil.isEmpty(providerId)) {
            long gpsPollingIntervalMili = gpsPollingInterval * 1000;
            // The same interval in milliseconds sets both the provider's minimum update time and
            // the listener's ping interval, with a minimum distance of 0. A SecurityException ends
            // registration without a log entry, while other failures are logged with their class
            // name.
            try {
                listener = new MyLocationListener(gpsPollingIntervalMili);
                locationManager.requestLocationUpdates(providerId,
                        gpsPollingIntervalMili, 0, listener);
                DeviceInfo.log("LocationService",
                        "requestLocationUpdate ok");
            } catch (SecurityException ex) {
            } catch (Exception ex) {
                DeviceInfo
                        .log("LocationService", "requestLocationUpdate failed["
                                + ex.getClass().getName() + "]:"
                                + ex.getMessage());
            }
        }
    }

    public static void stopUpdates() {
        if ((locationManager != null) && (listener != null))
            locationManager.removeUpdates(listener);
    }

    /**
     * Reports both the GPS and network providers, whichever one startUpdates chose.
     */
    public static String getStatus() {
        if (locationManager == null)
            return "LocationManager invalid";
        else {
            return new StringBuffer()
                    .append("Gps Enabled:")
                    .append(locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER))
                    .append(",Network Location:")
                    .append(locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    .toString();
        }
    }

    /**
     * The duration is 0 both before any accepted fix and after exactly one, because startTime and
     * lastUpdateTime are equal then.
     */
    public static String getTravelSummary() {
        if (listener == null) {
            return "location data not available";
        }
        long duration = listener.getDuration();
        if (duration == 0) {
            return "journey is just started";
        }
        return String.format("travelled %s in %s", ApiUtil.formatDistance(listener
                        .getDistance()),
                ApiUtil.formatDuration(duration));
    }
}
