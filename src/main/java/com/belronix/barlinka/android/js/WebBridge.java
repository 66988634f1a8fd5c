/*
 * Exposes native app functions to JavaScript running in a WebView. Most @JavascriptInterface
 * methods pass straight through to a static service (preferences, device info, EWD compliance,
 * location, login, the message queue, APK updates) or to MainActivity.instance. Results go back to
 * the page as strings, mostly JSON text built by those services. The three request methods catch
 * their own failures and return a string starting with "Exception:" instead of throwing.
 * Orientation values are translated between Android constants and the page's own codes 1 and 2 in
 * both directions.
 */
package com.belronix.barlinka.android.js;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;
import com.belronix.barlinka.android.util.AppInitializer;
import com.belronix.barlinka.android.service.ApkUpdater;
import com.belronix.barlinka.android.service.DeviceInfo;
import com.belronix.barlinka.android.service.EwdCompliance;
import com.belronix.barlinka.android.service.LocationService;
import com.belronix.barlinka.android.service.LoginTask;
import com.belronix.barlinka.android.service.MsgQueueDbHelper;
import com.belronix.barlinka.android.service.MsgQueueService;
import com.belronix.barlinka.android.service.SessionManager;
import com.belronix.barlinka.android.service.SubscriptionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {

	/** Configuration.ORIENTATION_LANDSCAPE (2) and ORIENTATION_PORTRAIT (1) as the page's values. */
	public static int toWebOrientation(int orientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			return 2;
		}
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			return 1;
		}
		// Any other value maps to -1, including Configuration.ORIENTATION_UNDEFINED.
		return -1;
	}

	/**
	 * Inverse of toWebOrientation for requests from the page: 2 gives landscape, 1 gives portrait,
	 * and anything else, including -1, gives SCREEN_ORIENTATION_UNSPECIFIED, which lets the system
	 * choose the orientation again.
	 */
	private static int toNativeOrientation(int orientation) {
		if (2 == orientation) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		if (1 == orientation) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	@JavascriptInterface
	public void addLogs(String msg) {
		DeviceInfo.log("TptService", msg);
	}

	@JavascriptInterface
	public void exit() {
		MainActivity.instance.finish();
	}

	@JavascriptInterface
	public String getAppParameter(String key) {
		return SessionManager.getPreference(key);
	}

	@JavascriptInterface
	public String getAppVersion() {
		// Combines the two DeviceInfo fields as name followed by build in parentheses, for example
		// versionName 3.1 with build 42 gives "3.1 (42)".
		return DeviceInfo.versionName + " (" + DeviceInfo.appBuild + ")";
	}

	@JavascriptInterface
	public String getCssFileList() {
		return ApiUtil.listToJson(SessionManager.cssList);
	}


	@JavascriptInterface
	public String getCurrentAddress() {
		return LocationService.address.toString();
	}

	@JavascriptInterface
	public String getDeviceId() {
		return DeviceInfo.deviceId;
	}

	@JavascriptInterface
	public String getDeviceStatus() throws JSONException {
		return DeviceInfo.buildStatus().toString();
	}

	@JavascriptInterface
	public String getEwdEntryByEventId(long eventId) throws JSONException {
		return EwdCompliance.getEventsById(eventId).toString();
	}

	@JavascriptInterface
	public String getEwdHistory() throws JSONException {
		return EwdCompliance.getDayList().toString();
	}

	@JavascriptInterface
	public String getEwdInvestigationAid() throws JSONException {
		return EwdCompliance.getInvestigationData().toString();
	}

	@JavascriptInterface
	public String getEwdStatus() throws JSONException {
		return EwdCompliance.getCurrentStatus().toString();
	}

	@JavascriptInterface
	public String getFirstNonDeclaredEventStartTime() {
		return EwdCompliance.getUndeclaredStartTime();
	}


	@JavascriptInterface
	public String getLastEwdEntry() throws JSONException {
		return EwdCompliance.getLastWorkRestEvent().toString();
	}

	@JavascriptInterface
	public String getLoginData(String key) {
		// The key subscriptionPackages is answered from SubscriptionManager rather than the login
		// config; every other key goes to LoginTask.getConfigString.
		if ("subscriptionPackages".equals(key))
			return SubscriptionManager.subscriptionPackages.toString();
		return LoginTask.getConfigString(key);
	}

	@JavascriptInterface
	public String getLogs(int limit) throws JSONException {
		return DeviceInfo.getLogs(limit).toString();
	}

	@JavascriptInterface
	public long getMaxEwdEventId() {
		return EwdCompliance.getLatestEventId();
	}

	@JavascriptInterface
	public String getTravelSummary() {
		return LocationService.getTravelSummary();
	}

	@JavascriptInterface
	public String getUnsentMessages(int limit) throws JSONException {
		// A fresh helper is made per call; getQueueInfo opens and closes the database itself, so
		// nothing stays open between calls from the page.
		return new MsgQueueDbHelper().getQueueInfo(limit).toString();
	}

	@JavascriptInterface
	public String getUserId() {
		return LoginTask.username;
	}

	@JavascriptInterface
	public String getUserPassword() {
		return LoginTask.password;
	}

	@JavascriptInterface
	public String installAppFromUrl(final String url) {
		// Returns null once the background download has been scheduled, or a message string when
		// there is no network or the address is refused; the install happens later and its errors
		// do not reach the page.
		return ApkUpdater.startUpdate(url);
	}

	@JavascriptInterface
	public boolean isAppInstalled(String packageName) {
		return ApkUpdater.isPackageEnabled(packageName);
	}

	@JavascriptInterface
	public void keepScreenOn(boolean keepOn) {
		MainActivity.instance.setKeepScreenOn(keepOn);
	}

	@JavascriptInterface
	public void openUrl(final String url) {
		DeviceInfo.openUrl(url);
	}

	@JavascriptInterface
	public void photoBarcode(final String callbackName) {
		MainActivity.instance.startScan(callbackName);
	}

	@JavascriptInterface
	public void playAudio(final String url, final float leftVolume, final float rightVolume, final int loop) {
		AppInitializer.playAudio(url, leftVolume, rightVolume, loop);
	}

	/**
	 * Queues the message rather than sending it: insertMessage stores it as unsent, updates local
	 * EWD state according to the path and wakes the polling thread. Success is the string "true";
	 * any exception from parsing or the database comes back as "Exception:" plus its message. The
	 * int eventId is widened to long for storage.
	 */
	@JavascriptInterface
	public String sendRequest(String path, int eventId, String data) {
		try {
			JSONObject msgJson = ApiUtil.parseJson(data);
			MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
			dbHelper.insertMessage(path, eventId, msgJson);
			return "true";
		} catch (Exception ex) {
			return "Exception:" + ex.getMessage();
		}
	}

	/**
	 * Unlike sendRequest, this goes to the server at once, and the page's call waits until
	 * LoginTask.requestJson returns; DeviceInfo.addDeviceInfo modifies the parsed body before it
	 * is sent.
	 */
	@JavascriptInterface
	public String sendSyncRequest(String url, String jsonText) {
		try {
			JSONObject json = ApiUtil.parseJson(jsonText);
			DeviceInfo.addDeviceInfo(json);
			JSONObject resp = LoginTask.requestJson(url, json, true);
			return ApiUtil.jsonToString(resp);
		} catch (Exception e) {
			return "Exception:" + e.getMessage();
		}
	}

	@JavascriptInterface
	public String sendWebRequest(final String url, final String jsonText) {
		try {
			// The raw text is posted without parsing or adding device data, and the error text
			// comes from ApiUtil.exceptionMessage rather than getMessage.
			return ApiUtil.post(url, jsonText, null, null, true);
		} catch (Exception ex) {
			return "Exception:" + ApiUtil.exceptionMessage(ex);
		}
	}

	@JavascriptInterface
	public void setAppParameter(String name, String value) {
		SessionManager.savePreference(name, value);
	}

	@JavascriptInterface
	public void setScreenOrientation(int angle) {
		// The parameter holds the page's code, not an angle: 2 becomes
		// SCREEN_ORIENTATION_LANDSCAPE, while 90 or -1 becomes SCREEN_ORIENTATION_UNSPECIFIED.
		angle = toNativeOrientation(angle);
		MainActivity.instance.setRequestedOrientation(angle);
	}

	@JavascriptInterface
	public void stopExitOnUserDeclear() {
		// Clears the pending logout flag and deletes every queued declaration message for the
		// user, sent or not.
		MsgQueueService.cancelExitOnDeclare();
	}

	@JavascriptInterface
	public void userLogin(final String username, final String password) {
		// Credentials are stored statically first because the task is started with no arguments.
		LoginTask.setCredentials(username,password);
		new LoginTask().execute();
	}

}
