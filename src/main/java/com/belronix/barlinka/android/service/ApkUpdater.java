/*
 * Downloads an APK and hands it to the system package installer. startUpdate checks that the
 * network is available and that the address shares protocol and authority with
 * LoginTask.downloadUrl, then runs an instance as an AsyncTask. doInBackground calls downloadApk,
 * which streams the response into barlinka.apk under the app's external downloads folder and fires
 * an ACTION_VIEW install intent. Failures are not returned to the caller; they are appended to the
 * shared static log buffer. isPackageEnabled is a separate check that a package is both installed
 * and enabled.
 */
package com.belronix.barlinka.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ApkUpdater extends AsyncTask {
	/**
	 * Shared by all instances, and this class only appends to it, so it grows with each attempt;
	 * StringBuffer's synchronized appends let the background thread write to it.
	 */
	protected static StringBuffer log = new StringBuffer();
	private Context context;

	private String url;

	private ApkUpdater(String url, Context context) {
		this.context = context;
		this.url = url;
	}

	public static String startUpdate(String url) {
		if (!ApiUtil.isNetworkAvailable())
			return "No internet connection";
		// Only the app's own download server is trusted for an APK to install.
		try {
			URL from = new URL(url), own = new URL(LoginTask.downloadUrl);
			// getAuthority includes any user info and port, so an address that differs only in
			// port or scheme is refused as well as one on another host.
			if (!own.getProtocol().equals(from.getProtocol()) || !own.getAuthority().equals(from.getAuthority()))
				return "Download address not allowed";
		} catch (MalformedURLException e) {
			return "Download address not allowed";
		}
		new ApkUpdater(url, MainActivity.instance).execute(new String[0]);
		// Null means the task was scheduled, not that the install succeeded.
		return null;
	}

	private static void installApk(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(file),
				"application/vnd.android.package-archive"
		);
		// The installer is launched in its own task, and this flag also allows starting it from a
		// Context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isPackageEnabled(String packageName) {
		PackageManager packageManager = MainActivity.instance.getPackageManager();
		try {
			// Check if the app package is installed
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			// App package is installed, so check if its enabled
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			return applicationInfo.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			// App package is not installed so it can't possibly be enabled
			return false;
		}
	}

	private static void appendLog(String text) {
		log.append(text).append("\n");
	}

	/**
	 * Runs on the AsyncTask worker thread; params are ignored because the address comes from the
	 * field set in the constructor.
	 */
	protected Void downloadApk(String... params) {
		try {
			appendLog("start download " + url);
			// This local URL shadows the String field, so this.url still refers to the original
			// text.
			URL url = new URL(this.url);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();

			// The app's own folder, which other apps cannot write to.
			File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			file.mkdirs();
			File outputFile = new File(file, "barlinka.apk");
			appendLog("save apk file to " + outputFile.toString());
			if (outputFile.exists()) {
				outputFile.delete();
			}
			FileOutputStream fos = new FileOutputStream(outputFile);

			InputStream is = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			DeviceInfo.log("AutoUpdateApp", "start install new apk:" + outputFile.getAbsolutePath());
			installApk(outputFile, context);
		} catch (Exception ex) {
			// Errors are recorded only in the static log, because startUpdate has already returned
			// to the page.
			appendLog("UpdateAppFailed:" + ex.getMessage());
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		// The cast relies on startUpdate passing a String array; any other array type would throw
		// ClassCastException.
		return downloadApk((String[]) objects);
	}
}
