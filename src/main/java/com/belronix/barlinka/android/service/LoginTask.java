/*
 * Logs the driver in on a background thread and keeps the session as static state that other
 * classes read: the login response with its config values and tokens, the credentials, the time
 * zone and per-user properties. doInBackground posts the credentials with Basic auth.
 * onPostExecute passes a JSON reply to processLoginResponse, which on success stores the response,
 * loads user properties, initializes LocationService and starts MsgQueueService, then reports the
 * outcome to the web layer. Later calls go through sendRequest with the stored access token.
 * requestJson treats resultCode 1 as an expired token, refreshes it and returns null so the caller
 * retries later. setCredentials must run before the task executes.
 */
package com.belronix.barlinka.android.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Object> {
    /**
     * Taken from userInfo.baseLocationTimeZone. TimeZone.getTimeZone falls back to GMT for an
     * unknown or empty ID.
     */
    public static TimeZone timeZone;

    /**
     * Set only in onPostExecute after a successful first login, not after the re-login inside
     * refreshToken.
     */
    public static Date loginTime;

    /**
     * Set true only at the end of a successful processLoginResponse. Nothing here sets it back to
     * false.
     */
    public static AtomicBoolean loggedIn = new AtomicBoolean(false);

    /**
     * This is the preference key. loadUserProperties appends the username, so each user's
     * properties are stored separately.
     */
    private static String userPropertyPrefix = "UserProperty_";
    public static JSONObject userProperties = null;
    public static String username = "";
    public static String password;
    /**
     * Holds "{user}" and "{password}", filled by setCredentials with the normalized values.
     */
    protected static HashMap<String, String> placeholders = new HashMap<String, String>();
    /**
     * Holds the whole successful login reply. The getConfig methods read it and return their
     * defaults while it is null. refreshToken either patches its accessToken or replaces it
     * entirely.
     */
    public static JSONObject loginResponse=null;
    /** The EWD server's API address and the APK download address. */
    public static String serverUrl = "https://demo.vendor.example/ewdapi/mobile/";
    /**
     * Passed to ApkUpdater when the server requires a newer client version.
     */
    public static String downloadUrl = "https://downloads.vendor.example/download/barlinka/android/barlinka-release.apk";


    /**
     * optDouble returns the default when the key is missing or cannot be read as a number;
     * getConfigInt behaves the same way.
     */
    public static double getConfigDouble(String name, double defaultValue)
    {
        if (loginResponse == null) {
            return defaultValue;
        }
        return loginResponse.optDouble(name,defaultValue);
    }

    public static int getConfigInt(String name, int defaultValue)
    {
        if (loginResponse == null) {
            return defaultValue;
        }
        return loginResponse.optInt(name,defaultValue);
    }

    /**
     * Returns null on success, otherwise the text to show the user. A clientVersion of 0 or less
     * means no version requirement. A higher value than the installed versionCode starts the
     * update and returns a message without storing the response, so the login counts as failed.
     */
    private static String processLoginResponse(JSONObject json, boolean firstTime) {
        DeviceInfo.log("LoginTask", "processLoginResponse initial=" + firstTime);

        int resultCode = json.optInt("resultCode", -1);
        if (resultCode == 0) {
            int clientVersion = json.optInt("clientVersion", 0);
            if (clientVersion > 0 && DeviceInfo.versionCode < clientVersion) {
                ApkUpdater.startUpdate(downloadUrl);
                String msg = "Current version is " + DeviceInfo.versionName + ". Please upgrade!";
                return(msg);
            }
            loginResponse = json;
            String tzStr = loginResponse.optJSONObject("userInfo")
                    .optString("baseLocationTimeZone");
            timeZone = TimeZone.getTimeZone(tzStr);

            // loadUserProperties needs the username set earlier. LocationService.initialize reads
            // its GPS limits through getConfigInt and getConfigDouble, so it has to follow the
            // store into loginResponse above.
            loadUserProperties();
            SubscriptionManager.cancelNotifications();

            DeviceInfo.log("LoginTask", "processLoginResponse start MsgQueueService");
            MsgQueueService.resetState();
           LocationService.initialize();
            Intent intent = new Intent(MainActivity.instance, MsgQueueService.class);
            MainActivity.instance.startService(intent);

            // The flag is raised only after the queue service has been started.
            loggedIn.set(true);
            return null;
        } else {
            String resultMessage = json.optString("resultMessage");
            if (ApiUtil.isEmpty(resultMessage)) {
                resultMessage = "Invalid User or Password";
            }
            // This server message also starts the APK update. On a re-login from refreshToken
            // (firstTime false) the session is logged out and the activity closed.
            if (resultMessage.startsWith("This server require newer version of v6mobile")) {
                ApkUpdater.startUpdate(downloadUrl);
                if (!firstTime) {
                    SessionManager.logout();
                    MainActivity.instance.finish();
                }
            }
            return (resultMessage);
        }
    }

    public static JSONObject getConfigObject(String name)
    {
        if (loginResponse == null) {
            return null;
        }
        return loginResponse.optJSONObject(name);
    }

    /**
     * Returns the parsed reply for any resultCode except 1. For 1 it refreshes the token and
     * returns null, and MsgProcessThread treats that null as "stop and retry next cycle". A reply
     * that is not JSON becomes an Exception carrying the raw body.
     */
    public static JSONObject requestJson(String api, JSONObject params, boolean bSuperLog) throws Exception {
        String resp = sendRequest(api,params,bSuperLog);
        try {
            JSONObject respJson = ApiUtil.parseJson(resp);
            int resultCode = respJson.optInt("resultCode", -1);
            if (resultCode == 1) {
                refreshToken();
                return null;
            } else {
                return (respJson);
            }
        } catch (JSONException ex) {
            throw new Exception("response not json format:" + resp);
        }
    }

    /**
     * The Basic header is username:password in base64, using the platform default charset; for
     * example, u:p becomes Basic dTpw. A reply that is not JSON is turned into resultCode -1 with
     * the raw text as resultMessage, so processLoginResponse shows it to the user.
     */
    private static JSONObject login(boolean firstTime) throws IOException, JSONException {
        JSONObject json = ApiUtil.newJsonObject();

        DeviceInfo.addDeviceInfo(json);
        DeviceInfo.markSent(json);

        String loginUrl = serverUrl + "login";

        String userInfo = username + ":" + password;
        byte[] base64Bytes = ApiUtil.base64Encode(userInfo.getBytes());
        String authorization = "Basic " + new String(base64Bytes);

        String resp= ApiUtil.post(loginUrl,json.toString(),"Authorization",authorization,true);
        JSONObject respJson = null;
        try {
            respJson = ApiUtil.parseJson(resp);
        } catch (JSONException ex) {
            respJson = ApiUtil.newJsonObject();
            respJson.put("resultCode", -1);
            respJson.put("resultMessage", resp);
        }
        return (respJson);
    }

    /**
     * Converts a value of any type with ApiUtil.asString. Returns null before login.
     */
    public static String getConfigString(String name)
    {
        if (loginResponse == null) {
            return null;
        }
        Object value = loginResponse.opt(name);
        return ApiUtil.asString(value);
    }

    public static void stopQueueService() {
        stopMsgQueueService();
    }

    private static void stopMsgQueueService() {
        Intent intent = new Intent(MainActivity.instance, MsgQueueService.class);
        MainActivity.instance.stopService(intent);
    }

    /**
     * The normalized values are used both for Basic auth in login and for the placeholders.
     */
    public static void setCredentials(String username, String password) {
        LoginTask.username = ApiUtil.normalize(username);
        LoginTask.password = ApiUtil.normalize(password);
        placeholders.put("{user}", LoginTask.username);
        placeholders.put("{password}", LoginTask.password);
    }

    /**
     * Only shows a toast built from the officer email in the request, the server's message and the
     * driver's name and licence from loginResponse.userInfo. It needs a stored login response.
     */
    protected  static void sendReport(JSONObject params, String msg)
    {

        String emailTo = params.optString("officerEmail");
        JSONObject jsonResp = LoginTask.loginResponse;
        JSONObject userInfo = jsonResp.optJSONObject("userInfo");
        String driverName =
                userInfo.optString("firstName")
                + " " +
                userInfo.optString("lastName");
        String licence =userInfo.optString("uniqueDriverId");
        String message =
                new StringBuffer("Report has sent to ").append(emailTo)
                        .append("\n\r")
                .append(msg).append("\n\r")
                .append("Driver name : ").append(driverName).append("\n\r")
                .append("Licence : ").append(licence).append("\n\r")
                .append("EWD system : Barlinka v1.0")
                        .toString();
        DeviceInfo.showToast(message);
    }

    /**
     * The URL is serverUrl plus the API path, e.g. driver/declaration. The header is the access
     * token's type and value joined by a space. Before login, with no token, an empty
     * Authorization value is sent.
     */
    protected static String sendRequest(String api, JSONObject params, boolean bSuperLog) throws IOException {

        String url = serverUrl + api;
        DeviceInfo.markSent(params);

        String authorization = "";
        JSONObject accessToken = getConfigObject("accessToken");
        if (accessToken != null) {
            String tokenType = accessToken.optString("type");
            String tokenValue = accessToken.optString("value");
            authorization = tokenType + " " + tokenValue;
        }

        return ApiUtil.post(url, params.toString(), "Authorization", authorization,bSuperLog);
    }

    /**
     * Writes the whole object as text under the per-user key. userProperties must already be set
     * by loadUserProperties.
     */
    protected static void saveUserProperties() {
        SessionManager.savePreference(userPropertyPrefix, userProperties.toString());
    }

    /**
     * Returns without a request once the agreement is stored. Otherwise the flag is set only when
     * the server replies resultCode 0 with pulled true. A null reply (token refreshed) or any
     * exception leaves it unchanged, and the properties are saved either way.
     */
    protected static void checkOtherEwdPull() {
        boolean agreed = userProperties.optBoolean("agreeDownloadFromOtherEWD");
        if (agreed) {
            return;
        }

        JSONObject params = ApiUtil.newJsonObject();
        DeviceInfo.addDeviceInfo(params);
        try {
            JSONObject result = requestJson("driver/checkpullothers", params, true);
            if (result != null) {
                int resultCode = result.optInt("resultCode", -1);
                if (resultCode == 0) {
                    boolean pulled = result.optBoolean("pulled", false);
                    if (pulled) {
                        userProperties.put("agreeDownloadFromOtherEWD", true);
                    }
                }
            }
        } catch (Exception ex) {
        }

        saveUserProperties();
    }

    /**
     * Called by MsgProcessThread after a confirmed driver/confirmpullothers.
     */
    protected static void setAgreeDownload() {
        try {
            userProperties.putOpt("agreeDownloadFromOtherEWD", true);
        } catch (JSONException e) {
        }
        saveUserProperties();

    }

    /**
     * Posts with the refresh token as Authorization. resultCode 3 means the refresh was refused,
     * so the stored credentials are used for a full login, and on success the whole loginResponse
     * is replaced without re-running processLoginResponse. resultCode 0 swaps in only the new
     * accessToken. Other codes change nothing.
     */
    private static void refreshToken() throws IOException, JSONException {
        JSONObject params = ApiUtil.newJsonObject();
        DeviceInfo.markSent(params);

        JSONObject refreshToken = getConfigObject("refreshToken");
        String tokenType = refreshToken.optString("type");
        String tokenValue = refreshToken.optString("value");
        String authorization = tokenType + " " + tokenValue;

        String respStr = ApiUtil.post
                (
                        serverUrl + "accesstoken/refresh"
                        , params.toString(), "Authorization", authorization, true);
        JSONObject respJson = ApiUtil.parseJson(respStr);
        if (respJson == null) {
            return;
        }
        int resultCode = respJson.optInt("resultCode", -1);

        if (resultCode == 3) {
            // re-authenticate
            respJson = login(false);
            if (respJson == null) {
                return;
            }
            resultCode = respJson.optInt("resultCode", -1);
            if (resultCode == 0) {
                // refresh config
                loginResponse = respJson;
            }
        } else if (resultCode == 0) {
            // refresh config
            loginResponse.putOpt("accessToken", respJson.opt("accessToken"));
        }
    }

    /**
     * The key depends on username, so setCredentials must come first. A missing or unreadable
     * stored value leads to an empty object, which is saved at once so the key exists.
     */
    private static void loadUserProperties() {
        userPropertyPrefix = "UserProperty_" + username;
        final String userPropertiesString = SessionManager.getPreference(userPropertyPrefix);
        try {
            userProperties = ApiUtil.parseJson(userPropertiesString);
        } catch (JSONException e) {
        }
        if (userProperties == null) {
            userProperties = new JSONObject();
        }
        saveUserProperties();
    }

    /**
     * Returns the reply JSONObject, or a String message when an exception occurs. onPostExecute
     * tells the two apart by type.
     */
    protected Object loginInBackground(Void... params) {
        try {
            return login(true);
        } catch (Exception ex) {
            String resp = ApiUtil.exceptionMessage(ex);
            DeviceInfo.log("LoginTask", "Login exception:" + resp);
            return resp;
        }
    }

    protected void onProgress(Void... params) {
    }

    @Override
    protected Object doInBackground(Void... params) {
        return loginInBackground(params);
    }

    /**
     * Runs on the UI thread. JSON is checked by processLoginResponse. Any failure sends "false"
     * with the message cut to 100 characters, a null result sends the text "null", and success
     * sends "true" with "login ok".
     */
    @Override
    protected void onPostExecute(Object result) {
        String loginResult = "true";
        String message = "login ok";
        if (result instanceof JSONObject) {
            message = processLoginResponse((JSONObject) result, true);
            if (message == null) {
                loginResult = "true";
                message = "login ok";
                loginTime = new Date();
            } else {
                loginResult = "false";
                message = ApiUtil.truncate(message, 100);
            }
        } else {
            loginResult = "false";
            if (result == null)
                message = "null";
            else {
                message = result.toString();
                message = ApiUtil.truncate(message, 100);
            }
        }
       MainActivity.sendToWeb("itg", "login", loginResult, message, false);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        onProgress(values);
    }
}
