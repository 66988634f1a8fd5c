/*
 * Sends stored log rows to the server one at a time, working on the Log table through a new
 * MsgQueueDbHelper for each operation. saveLog wraps a text as JSON with data, type and timestamp
 * fields. drainQueue calls sendNextMessage repeatedly while a user is logged in and
 * MsgQueueService.isPolling is false.
 */
package com.belronix.barlinka.android.service;

import com.belronix.barlinka.android.util.ApiUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class MsgSender {

	public static int countLogs() {
		MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
		return dbHelper.countLogRows();
	}

	/**
	 * Sends the oldest log row to driver/userlog and returns 1 on success. It returns -3 for a row
	 * that is not JSON, -2 for no response or a resultCode other than 0, and -1 on an exception.
	 * DeviceInfo.pendingMessage records the reason, or is cleared on success.
	 */
	private static int sendNextMessage(MsgQueueDbHelper dbHelper) throws JSONException {
		JSONObject jresp;
		Object[] record = dbHelper.readLogs(1);
		long msgId = (Long) record[0];
		String msgText = (String) record[1];
		int count = (Integer) record[2];
		JSONObject jtext = ApiUtil.parseJson(msgText);
		if (null == jtext) {
			DeviceInfo.pendingMessage = "msg not json format : " + msgText;
			return -3;
		}
		try {
			jresp = LoginTask.requestJson("driver/userlog", jtext, false);
			if (null != jresp) {
				if (0 == jresp.optInt("resultCode", -1)) {
					// Rows are deleted only on resultCode 0, so after a failed send the row stays
					// for the next attempt.
					dbHelper.deleteLogsUpTo(msgId);
					DeviceInfo.pendingMessage = null;
					return count;
				}
				DeviceInfo.pendingMessage = msgText + " -> " + jresp.toString();
			}
			return -2;
		} catch (Exception ex) {
			DeviceInfo.pendingMessage = ApiUtil.exceptionMessage(ex);
			return -1;
		}
	}

	public static JSONObject getLogPage(int limit) throws JSONException {
		MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
		return dbHelper.getLogInfo(limit);
	}

	public synchronized static void saveLog(String msg) throws JSONException {
		JSONObject msgHead = ApiUtil.newJsonObject();
		msgHead.put("data", msg);
		msgHead.put("type", "string");
		msgHead.put("timestamp", ApiUtil.timestampFormat.format(new Date()));
		MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
		dbHelper.addLog(msgHead.toString());
	}

	protected static void drainQueue() throws JSONException {
		MsgQueueDbHelper dbHelper = new MsgQueueDbHelper();
		while (SessionManager.loggedIn && !MsgQueueService.isPolling()) {
			int sent = sendNextMessage(dbHelper);
			// A result below 1 means no row was sent, so any failure ends this round of draining.
			if (sent < 1) {
				break;
			}
		}
	}

}
