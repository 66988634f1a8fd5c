package com.belronix.barlinka.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.service.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON, text, exception and HTTP helpers shared by the app. */
public class ApiUtil {
    /** The ISO date-time with offset that the server's times carry, e.g. 2020-09-24T08:00:00+10:00. */
    public static final DateFormatter DateParser = new DateFormatter("yyyy-MM-dd'T'HH:mm:ssXXX");
    public static final DateFormatter timestampFormat = new DateFormatter("yyyy-MM-dd HH:mm:ss");

    public static JSONObject newJsonObject() {
        return new JSONObject();
    }

    /** Null or empty text gives null; text that is not a JSON object throws JSONException. */
    public static JSONObject parseJson(String text) throws JSONException {
        if (isEmpty(text)) {
            return null;
        }
        return new JSONObject(text);
    }

    public static String jsonToString(JSONObject json) {
        return String.valueOf(json);
    }

    /** JSON null and a missing value give null. */
    public static String asString(Object value) {
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public static Object toJsonValue(int value) {
        return value;
    }

    /** Inserts item at index, moving the later entries up by one. */
    public static void insertAt(JSONArray arr, int index, Object item) throws JSONException {
        for (int i = arr.length(); i > index; i--) {
            arr.put(i, arr.get(i - 1));
        }
        arr.put(index, item);
    }

    public static String listToJson(JSONArray list) {
        return list == null ? "[]" : list.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Trimmed text, "" for null: credentials and Bluetooth addresses. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String truncate(String s, int maxLength) {
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public static String intToString(int i) {
        return String.valueOf(i);
    }

    public static String boolToString(boolean b) {
        return String.valueOf(b);
    }

    public static String longToString(long l) {
        return String.valueOf(l);
    }

    /** The exception's class and message, e.g. "java.io.IOException: refused". */
    public static String exceptionMessage(Throwable e) {
        return String.valueOf(e);
    }

    /**
     * POSTs the JSON text to url, with the one header when headerName is given, and returns the
     * response body. With log set, the exchange goes to the device log.
     */
    public static String post(String url, String body, String headerName, String headerValue, boolean log)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headerName != null) {
                c.setRequestProperty(headerName, headerValue);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[4096];
                    for (int n; (n = is.read(b)) != -1; ) {
                        buf.write(b, 0, n);
                    }
                }
            }
            String resp = buf.toString("UTF-8");
            if (log) {
                DeviceInfo.log("Http", "POST " + url + " " + body + " -> " + status + " " + resp);
            }
            return resp;
        } finally {
            c.disconnect();
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Replaces each placeholder, such as {user}, with its URL-encoded value. */
    public static String buildUrl(String url, Map<String, String> placeholders) {
        try {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                url = url.replace(e.getKey(), URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return url;
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Metres, e.g. "850 m" or "12.3 km". */
    public static String formatDistance(float metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format("%.1f km", metres / 1000);
    }

    /** Milliseconds as hours and minutes, e.g. "2h 05m". */
    public static String formatDuration(long millis) {
        long minutes = millis / 60000;
        return String.format("%dh %02dm", minutes / 60, minutes % 60);
    }

    public static void logRuleVersion(String version) {
        DeviceInfo.log("EwdCore", "ewdRuleVersion=" + version);
    }
}
