/*
 * Maintains the SQLite database "barlinkaDb" with two tables: MsgQueue for outgoing messages per
 * user, where the queries treat Status 0 as unsent, and Log for JSON log lines. Each query method
 * opens the database, works on it and closes it again, so callers create a helper per use. The
 * synchronized queue methods lock only their own instance, so separate helpers do not exclude each
 * other. insertMessage also applies the message to local EWD state according to its path and wakes
 * the polling thread. Reads filter by LoginTask.username, and Log reads and deletes also include
 * rows with an empty UserId.
 */
package com.belronix.barlinka.android.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgQueueDbHelper extends SQLiteOpenHelper {
	private final String tag = "DatabaseHelper";

	public MsgQueueDbHelper() {
		// Schema version 1 with no upgrade steps: onCreate runs only when the database file does
		// not exist yet.
		super(MainActivity.instance, "barlinkaDb", null, 1);
	}

	/**
	 * Only msgid is used; url and msgjson play no part. Returns the number of rows deleted, which
	 * is 0 if that id is already gone.
	 */
	public synchronized int deleteMessage(long msgid, String url, JSONObject msgjson) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting Row
		int deleted = db.delete("MsgQueue", "_id=?", new String[]{ApiUtil.longToString(msgid)});
		db.close(); // Closing database connection
		return deleted;
	}

	/**
	 * Returns the new row id, or -1 when SQLite's insert fails; unlike the queue methods, this one
	 * is not synchronized.
	 */
	public long addLog(String data) {
		ContentValues values = new ContentValues();
		values.put("UserId", LoginTask.username);
		values.put("LogText", data);
		SQLiteDatabase db = this.getWritableDatabase();
		long newId = db.insert("Log", null, values);
		db.close();
		return newId;
	}

	public synchronized long insertMessage(String url, long eventId, JSONObject json) throws JSONException {
		// Device data is added to the caller's object before it is serialized, so both the stored
		// text and the object later passed to EwdCompliance or LoginTask carry it.
		DeviceInfo.addDeviceInfo(json);
		String msgtext = json.toString();
		DeviceInfo.log(tag, "createMessage[" + url + "]" + msgtext);
		ContentValues values = new ContentValues();
		values.put("UserId", LoginTask.username);
		values.put("Url", url);
		values.put("EventId", eventId);
		values.put("MsgText", msgtext);
		// Status 0 is the unsent state that every MsgQueue query here selects on.
		values.put("Status", 0);
		SQLiteDatabase db = this.getWritableDatabase();
		long newId = db.insert("MsgQueue", null, values);
		db.close(); // Closing database connection
		// These side effects run after the row is written and the database closed. The path match
		// is exact, so a path with a leading slash matches no branch and only the queue row is
		// written.
		if ("driver/createevent".equals(url) || "compliance/createannotation".equals(url))
			EwdCompliance.applyEvents(json);
		else if ("driver/updateevent".equals(url))
			EwdCompliance.applyUpdate(json);
		else if ("driver/deleteevent".equals(url))
			EwdCompliance.removeEvents(json);
		else if ("driver/declaration".equals(url))
			MsgQueueService.handleDeclaration(newId, json);
		else if ("compliance/reporttransfer".equals(url)) {
			LoginTask.sendReport(json, "Transaction ID Pending.");
		}
		// Wakes the polling thread after every insert, whatever the path, if one is running.
		MsgQueueService.notifyPolling();
		return newId;
	}

	/**
	 * Uses the same monitor as the synchronized methods. Returns "waiting" (the unsent count, or
	 * -1 if the count query gave no row), "sent" and "lastError" from MsgQueueService, and "list"
	 * with the oldest unsent messages as id, url and msg.
	 */
	public JSONObject getQueueInfo(int limit) throws JSONException {
		synchronized (this) {
			SQLiteDatabase db = this.getReadableDatabase();
			JSONObject jobj = ApiUtil.newJsonObject();

			// count unsent messages
			Cursor cnt = db.rawQuery("select count(*) from MsgQueue where UserId=? and Status=0", new String[]{LoginTask.username});
			int count = -1;
			if (cnt.moveToFirst()) {
				count = cnt.getInt(0);
			}
			cnt.close();
			jobj.put("waiting", count);
			jobj.put("sent", MsgQueueService.sentCount);
			jobj.put("lastError", MsgQueueService.lastError);

			// The limit is concatenated into the SQL and checked again in the loop; with limit 0
			// or less the loop adds nothing. Example: limit 3 with 5 unsent rows gives waiting 5
			// and the three lowest ids.
			Cursor cursor = db.rawQuery("select _id,Url,MsgText from MsgQueue where UserId=? and Status=0 order by _id limit " + limit, new String[]{LoginTask.username});
			// loop through messages
			JSONArray list = new JSONArray();
			// The array is added before it is filled; JSONObject stores the reference, so the
			// later puts still appear in the result.
			jobj.put("list", list);
			int cntRow = 0;
			while (cursor.moveToNext() && cntRow < limit) {
				long msgid = cursor.getLong(0);
				String msgUrl = cursor.getString(1);
				String msgText = cursor.getString(2);
				JSONObject jitem = ApiUtil.newJsonObject();
				jitem.put("id", msgid);
				jitem.put("url", msgUrl);
				jitem.put("msg", msgText);
				list.put(jitem);
				cntRow++;
			}
			cursor.close();
			db.close(); // Closing database connection
			return jobj;
		}
	}

	/**
	 * Deletes every matching log row up to and including msgid, which MsgSender calls after the
	 * server accepts a send ending at that id.
	 */
	public void deleteLogsUpTo(long msgid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting Row
		db.delete("Log", "(UserId=? or UserId='') and _id<=?",
				new String[]{LoginTask.username, ApiUtil.longToString(msgid)});
		db.close(); // Closing database connection
	}

	/**
	 * Returns {Long _id, String Url, String MsgText} for the oldest unsent message, or null when
	 * none is waiting; the row stays in the table.
	 */
	public synchronized Object[] peekNextMessage() {
		SQLiteDatabase db = this.getReadableDatabase();

		String sql = "select _id,Url,MsgText from MsgQueue where UserId=? and Status=0 order by _id limit 1";
		Cursor cursor = db.rawQuery(sql, new String[]{LoginTask.username});
		Object[] ret = null;
		if (cursor.moveToFirst()) {
			long msgId = cursor.getLong(0);
			String msgUrl = cursor.getString(1);
			String msgText = cursor.getString(2);
			ret = new Object[]{msgId, msgUrl, msgText};
		}
		cursor.close();
		db.close(); // Closing database connection
		return ret;
	}

	/**
	 * count(*) always yields one row, so the -1 start value is replaced by 0 or more.
	 */
	public int countUnsent() {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cnt = db.rawQuery("select count(*) from MsgQueue where UserId=? and Status=0", new String[]{LoginTask.username});
		int count = -1;
		if (cnt.moveToFirst()) {
			count = cnt.getInt(0);
		}
		cnt.close();
		db.close(); // Closing database connection
		return count;
	}


	public JSONObject getLogInfo(int limit) throws JSONException {
		JSONObject jobj = ApiUtil.newJsonObject();
		SQLiteDatabase db = this.getReadableDatabase();

		// count log entries
		Cursor cnt = db.rawQuery("select count(*) from Log where (UserId=? or UserId='')",
				new String[]{LoginTask.username});
		int count = 0;
		while (cnt.moveToNext()) {
			count = cnt.getInt(0);
		}
		cnt.close();
		jobj.put("total", count);
		jobj.put("lastError", DeviceInfo.pendingMessage);

		Cursor cursor = db.rawQuery("select _id,LogText from Log where " +
				"(UserId=? or UserId='') order by _id desc", new String[]{LoginTask.username});
		// loop through log entries, newest first; a limit below 1 means no limit
		JSONArray list = new JSONArray();
		jobj.put("list", list);
		int cntRow = 0;
		while (cursor.moveToNext() && (cntRow < limit || limit<1)) {
			String logText = cursor.getString(1);
			// Only the "data" field of each stored JSON line is listed, and optString gives an
			// empty string when it is absent; for example, a row written by saveLog with data "x"
			// lists as "x".
			logText = new JSONObject(logText).optString("data");
			list.put(logText);
			cntRow++;
		}
		cursor.close();
		db.close(); // Closing database connection
		return jobj;
	}

	/**
	 * Status is not in the filter, so declarations are removed whether they were sent or not.
	 */
	public void deleteDeclarations() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting Row
		db.delete("MsgQueue", "(UserId=? or UserId='') and Url=?",
				new String[]{LoginTask.username, "driver/declaration"});
		db.close(); // Closing database connection
	}

	/**
	 * Reads the oldest log rows up to limit and returns {Long maxId, String text, Integer
	 * rowCount}, with maxId 0 and empty text when there are no rows. Example: rows id 7 "a" and id
	 * 8 "b\n" give {8, "a\r\nb\n", 2}.
	 */
	public Object[] readLogs(int limit) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select _id,LogText from Log where " +
				"(UserId=? or UserId='') order by _id";
		Cursor cursor = db.rawQuery(sql, new String[]{LoginTask.username});
		StringBuffer buf = new StringBuffer();
		int row = 0;
		long maxId = 0;
		while (cursor.moveToNext() && row < limit) {
			long msgId = cursor.getLong(0);
			String text = cursor.getString(1);
			maxId = Math.max(maxId, msgId);
			buf.append(text);
			// A line already ending in \r\n, \r or \n is left as it is, so no blank line is added.
			if (!text.endsWith("\r\n") && !text.endsWith("\r") && !text.endsWith("\n"))
				buf.append("\r\n");
			row++;
		}
		cursor.close();
		db.close(); // Closing database connection
		return new Object[]{maxId, buf.toString(), row};
	}

	public int countLogRows() {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cnt = db.rawQuery("select count(*) from Log where (UserId=? or UserId='')",
				new String[]{LoginTask.username});
		int count = 0;
		while (cnt.moveToNext()) {
			count = cnt.getInt(0);
		}
		cnt.close();
		db.close(); // Closing database connection
		return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps _id rising and never reused, which the ordered reads and the
		// up-to-id delete depend on.
		db.execSQL("create table MsgQueue(_id Integer PRIMARY KEY AUTOINCREMENT, UserId Text, Url Text, EventId Integer, MsgText Text, Status Integer)");
		db.execSQL("create table Log(_id Integer PRIMARY KEY AUTOINCREMENT, UserId Text, LogText Text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No Upgrades
	}
}
