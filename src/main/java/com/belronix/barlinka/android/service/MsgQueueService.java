/*
 * An Android service that holds a partial wake lock for its whole life and, on each start command,
 * launches a low-priority MsgProcessThread and location updates, with the polling rate taken from
 * the login config. The static methods let other classes reach that thread: notifyPolling wakes it
 * after a message is queued, stopPolling asks it to stop and also stops location updates, and
 * isPolling reports its wakeUp flag. sentCount and lastError are reported by getQueueStatus and
 * MsgQueueDbHelper.getQueueInfo. handleDeclaration and cancelExitOnDeclare set userLogout, and
 * cancelExitOnDeclare also deletes queued declarations.
 */
package com.belronix.barlinka.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

public class MsgQueueService extends Service {
	/**
	 * Volatile so that reads from other threads, such as the bridge, see the latest value without
	 * locking.
	 */
	protected static volatile int sentCount;
	protected static String lastError;
	/**
	 * Default 60, replaced in onStartCommand by updatePollingRate; values below 10 fall back to
	 * 60.
	 */
	public static int pollingRate = 60;
	protected static boolean userLogout;

	private static MsgProcessThread pollThread;

	public static void resetState() {
		sentCount = 0;
		MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
		dbHelper.deleteDeclarations();
		userLogout = false;
	}

	public static void handleDeclaration(long msgid, JSONObject jtext) {
		// A declaration without userLogout counts as a logout, because the default is true.
		userLogout = jtext.optBoolean("userLogout", true);
		EwdCompliance.updateLatestEventId(jtext);
	}

	public static void cancelExitOnDeclare() {
		userLogout = false;
		MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
		dbHelper.deleteDeclarations();
	}

	public static void stopPolling() {
		LocationService.stopUpdates();
		// The field is read once into a local so that the null check and the call use the same
		// thread object even if pollThread is reassigned in between.
		MsgProcessThread thread = pollThread;
		if (null != thread) {
			thread.requestStop();
		}
	}

	public static void notifyPolling() {
		MsgProcessThread thread = pollThread;
		if (null != thread) {
			thread.wakeThread(true);
		}
	}

	public static boolean isPolling() {
		MsgProcessThread thread = pollThread;
		if (null == thread) {
			return false;
		}
		// This reports the thread's wakeUp field, not whether the thread is alive.
		return thread.wakeUp;
	}

	/**
	 * On success this gives text such as "Waiting:3,Sent:5"; on an exception whenStr names the
	 * last step begun, giving for example "error[counting message]" followed by the message.
	 */
	public static String getQueueStatus() {
		String err = null;
		String whenStr = "start";
		int count = -1;
		int sent = -1;
		try {
			whenStr = "connecting database";
			MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
			whenStr = "counting message";
			count = dbHelper.countUnsent();
			whenStr = "get total sent";
			sent = sentCount;
		} catch (Exception e) {
			err = e.getMessage();
		}
		if (null == err) {
			return "Waiting:" + count + ",Sent:" + sent;
		}
		return "error[" + whenStr + "]" + err;
	}

	private PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
		DeviceInfo.log("MsgQueueService", "MsgQueueService create ..." + "[" + hashCode() + "]");

		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "barlinka:wakelock");
		// Acquired without a timeout, so the CPU stays awake until onDestroy releases the lock.
		wakeLock.acquire();

		DeviceInfo.log("MsgQueueService", "MsgQueueService created ok");
	}

	@Override
	public void onDestroy() {
		DeviceInfo.log("MsgQueueService", "exit");
		wakeLock.release();
		try {
			// Exceptions from logging the diagnostics are swallowed so that onDestroy completes.
			DeviceInfo.logDiagnostics();
		} catch (Exception ex) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DeviceInfo.log("MsgQueueService", "start ..." + "intent=" + intent);
		// Example: a configured rate of 5 becomes 60, while 30 stays 30.
		pollingRate = LoginTask.getConfigInt("updatePollingRate", 60);
		if (pollingRate < 10) {
			pollingRate = 60;
		}
		SessionManager.loggedIn = true;
		// Each start command creates and starts a new thread and replaces pollThread; any earlier
		// thread is not stopped here.
		pollThread = new MsgProcessThread(this, pollingRate);
		pollThread.setPriority(Thread.MIN_PRIORITY);
		pollThread.start();
		LocationService.startUpdates();
		DeviceInfo.log("MsgQueueService", "started ok");
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent.
		return Service.START_STICKY;
	}

}
