/*
 * Keeps one downloaded copy of the driver's work/rest record as JSON, together with the compliance
 * rulesets, and answers queries and compliance summaries from them. refresh replaces the record
 * and the rules from the server, and init restores the rules saved in preferences. applyUpdate
 * edits the stored lists in place by removing the entries with an event id and then adding the new
 * ones. Work/rest events and officer annotations are kept sorted by time, and several readers
 * depend on that order. All state is static and shared by every caller.
 */
package com.belronix.barlinka.android.service;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;
import com.belronix.barlinka.android.util.DateFormatter;
import com.belronix.barlinka.compliance.ComplianceReporter;
import com.belronix.barlinka.compliance.DefaultComplianceReporter;
import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.rules.Ruleset;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EwdCompliance
{
	/**
	 * Null until the first successful refresh; most readers return an empty result in that case.
	 */
	private static JSONObject ewdState;
	private static ArrayList<Ruleset> rules;
	private static ComplianceReporter calculator;
	private static DateFormatter isoDateFormat = new DateFormatter("yyyy-MM-dd'T'HH:mmXXX");

	
	/**
	 * Returns the index of the first entry strictly later than item, so an item with an equal time
	 * goes after the existing ones. If any date fails to parse, the result is the length and the
	 * item is appended.
	 */
	private static int findInsertIndex(JSONArray arr, JSONObject item, String datePropertyName)
	{
		int i, cnt = arr.length();
		JSONObject entry;
		long ts; 
		
		try
		{
			ts = ApiUtil.DateParser.parse(item.optString(datePropertyName)).getTime();
			
			for (i = 0; i < cnt; i++)
			{
				entry = arr.optJSONObject(i);
				if (ApiUtil.DateParser.parse(entry.optString(datePropertyName)).getTime() > ts)
					return i;
			}
			
		} catch (ParseException e) {}
		
		return cnt;
	}
	
	
	/**
	 * Takes the first ten characters, the date part of each ISO timestamp, and collapses only
	 * neighbouring repeats, so this relies on the list already being sorted by time.
	 */
	private static JSONArray distinctDays(JSONArray workRestEvents, String datePropertyName)
	{
		JSONArray dayList = new JSONArray();
		String s, last = null;
		
		for (int i = 0; i < workRestEvents.length(); i++)
		{
			s = workRestEvents.optJSONObject(i).optString(datePropertyName).substring(0, 10);
			if (last == null || !s.equals(last))
			{
				dayList.put(s);
				last = s;
			}
		}
		
		return dayList;
	}
	
	
	public static JSONObject getEventsById(long eventId)
		throws JSONException
	{
		JSONObject o = ApiUtil.newJsonObject();
		
		// An empty object here means no record has been loaded yet.
		if (ewdState == null)
			return o;
		
		// copy the entry with the given id from each list
		attachEvent(o, "workRestEvents", "workRestEvent", "eventId", eventId);
		attachEvent(o, "twoUpEvents", "twoUpEvent", "eventId", eventId);
		attachEvent(o, "workRestOptionEvents", "workRestOptionEvent", "eventId", eventId);
		attachEvent(o, "comments", "comment", "commentId", eventId);
		attachEvent(o, "numberPlateEvents", "numberPlateEvent", "eventId", eventId);
		
		return o;
	}
	
	
	/**
	 * Failures are swallowed so that startup continues; in that case the rule list stays as it
	 * was, or stays null if nothing was ever loaded.
	 */
	public static void init()
	{
		calculator = new DefaultComplianceReporter();
		String json = SessionManager.getPreference("ewd-rules");
		
		try
		{
			loadRules(new JSONArray(json));
			
		} catch (Exception e) {}
	}
	
	
	/**
	 * Clears first, so on return the list holds exactly the sets from json. A ruleset that fails
	 * to parse is skipped, while a malformed array entry stops the load with a JSONException.
	 */
	private static void loadRules(JSONArray json)
		throws JSONException
	{
		if (rules == null)
			rules = new ArrayList<Ruleset>();
		else
			rules.clear();
		
		if (json == null)
			return;
		
		JSONObject o;
		Ruleset rs;
		
		for (int i = 0; i < json.length(); i++)
		{
			o = json.getJSONObject(i);
			
			try
			{
				rs = new Ruleset(o);
				rules.add(rs);
				
			} catch (ParseException e) {}
		}
	}
	
	
	/**
	 * Stores the server's lastEventId as latestDeclaredEventId; getUndeclaredStartTime compares
	 * against it. If ewdState is null this throws, so call it only after ewdState is set.
	 */
	protected static void updateLatestEventId(JSONObject o)
	{
		try
		{
			long id = o.optLong("lastEventId", 0);
			ewdState.put("latestDeclaredEventId", id);
			
		} catch (JSONException e) {}
	}

	
	/**
	 * Creates the named array on first use. A null event is ignored, so callers can pass absent
	 * fields directly.
	 */
	private static void addEvent(JSONObject parent, String arrayName, JSONObject event)
		throws JSONException
	{
		if (event == null)
			return;
		
		JSONArray arr = parent.optJSONArray(arrayName);
		if (arr == null)
		{
			arr = new JSONArray();
			try { parent.putOpt(arrayName, arr); } catch (JSONException e) {}
		}

		String sortField;
		
		// time-ordered lists keep their order, others are appended
		if ("workRestEvents".equals(arrayName))
			sortField = "startTime";
		else if ("authorisedOfficerAnnotations".equals(arrayName)) 
			sortField = "flaggedTime";
		else
		{
			arr.put(event);
			return;
		}
		
		int idx = findInsertIndex(arr, event, sortField);
		ApiUtil.insertAt(arr, idx, event);
	}
	
	
	/**
	 * Removes only the first match, by building a new array without it and storing that under the
	 * same name.
	 */
	private static boolean removeEvent(String arrayName, String idName, long id)
		throws JSONException
	{
		JSONArray arr = ewdState.optJSONArray(arrayName);
		if (arr == null)
			return false;
		
		JSONObject o;
		
		for (int i = 0; i < arr.length(); i++)
		{
			o = arr.optJSONObject(i);
			if (id == o.optLong(idName, 0))
			{
				JSONArray remaining = new JSONArray();
				
				for (int j = 0; j < arr.length(); j++)
					if (j != i)
						remaining.put(arr.optJSONObject(j));
				
				ewdState.putOpt(arrayName, remaining);
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Puts the first entry whose id matches into parent under childName and returns whether one
	 * was found.
	 */
	private static boolean attachEvent(JSONObject parent, 
			String arrayName, String childName,
			String idName, long id)
		throws JSONException
	{
		JSONArray arr = ewdState.optJSONArray(arrayName);
		if (arr == null)
			return false;

		JSONObject o;
		
		for (int i = 0; i < arr.length(); i++)
		{
			o = arr.optJSONObject(i);
			if (id == o.optLong(idName, 0))
			{
				parent.putOpt(childName, o);
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Each event type that is present in the update is added to its own list; the names of the
	 * update fields differ from the names of the lists.
	 */
	protected static void applyEvents(JSONObject event)
		throws JSONException
	{
		addEvent(ewdState, "workRestEvents", 
				event.optJSONObject("workRestEvent"));
		addEvent(ewdState, "workRestOptionEvents", 
				event.optJSONObject("workRestOptionEvent"));
		addEvent(ewdState, "twoUpEvents", 
				event.optJSONObject("twoUpEvent"));
		addEvent(ewdState, "authorisedOfficerAnnotations", 
				event.optJSONObject("annotation"));
		addEvent(ewdState, "comments", 
				event.optJSONObject("comment"));
		addEvent(ewdState, "numberPlateEvents", 
				event.optJSONObject("numberPlateEvent"));
	}
	
	
	/**
	 * The result starts as success and is set to 0 if either request fails. The record is replaced
	 * only on a good response, while the rules are reloaded whenever checkRuleVersion allows it,
	 * which on every shown path it does. Any exception, such as a null rules response, makes the
	 * method return false without setting the history flag or notifying the web view.
	 */
	public static boolean refresh()
	{
		JSONObject req = ApiUtil.newJsonObject();
		JSONObject response;
		int resultCode = 1;
	    
	    DeviceInfo.addDeviceInfo(req);

	    String api = "driver/getewd";
	    
	    try
	    {
		    JSONObject o = LoginTask.requestJson(api, req, true);
		    
		    if (o == null || o.optInt("resultCode", -1) != 0)
		    	resultCode = 0;
		    else
		    {
		    	ewdState = o;
		    	updateLatestEventId(o);
		    }
	    
	    	if (checkRuleVersion())
	    	{
			    api = "ewdrule/getallrules";
			    response = LoginTask.requestJson(api, req, true);
			    if (response.optInt("resultCode", -1) != 0)
			    {
			    	resultCode = 0;
			    	
			    } else
			    {
			    	JSONArray j = response.optJSONArray("rules");
			    	loadRules(j);
			    	
			    	// The rules are saved so that init can restore them on the next start without
			    	// a network call.
			    	SessionManager.savePreference("ewd-rules", j.toString());
			    }
	    	}
	  
	    	if (resultCode == 1)
	    	{
	    		SessionManager.savePreference("ewd-history-data", "true");
	    		MainActivity.sendToWeb("itg", "ewdHistory", "", "", false);
		    	return true;
		    }
		    
	    } catch (Exception e) {}

	    return false;
	}
	
	
	/** Returns the stored EWD data with the list of distinct days of the work/rest events added. */
	public static JSONObject getDayList()
			throws JSONException
	{
		if (ewdState == null)
			return ApiUtil.newJsonObject();
		
		// The day list is written into the shared record itself, so the returned object is
		// ewdState, not a copy.
		JSONArray dayList = distinctDays(ewdState.optJSONArray("workRestEvents"), "startTime");
		ewdState.putOpt("workRestEventsDayList", dayList);
		
		return ewdState;
	}


	/**
	 * The id is read from the top level of the update. Comments match it by commentId, and officer
	 * annotations are never removed.
	 */
	protected static void removeEvents(JSONObject eventId)
			throws JSONException
	{
		long id = eventId.optLong("eventId");
		
		removeEvent("workRestEvents", "eventId", id);
		removeEvent("workRestOptionEvents", "eventId", id);
		removeEvent("twoUpEvents", "eventId", id);
		removeEvent("comments", "commentId", id);
		removeEvent("numberPlateEvents", "eventId", id);
	}


	/**
	 * Covers the span from the earliest work/rest event, which is first because of the sorted
	 * insert, until now; if there are no events the span is empty. Any failure, including no
	 * loaded record, becomes a resultCode -1 object that is then logged.
	 */
	public static JSONObject getCurrentStatus()
		throws JSONException
	{
		JSONObject result;
		
		try
		{
			DailyRecords dailyRecords = new DailyRecords(ewdState);
			
			// from the first recorded event until now
			JSONArray arr = ewdState.optJSONArray("workRestEvents");
			JSONObject o;
			Date endDate = new Date();
			Date startDate = endDate;
			
			if (arr.length() > 0)
			{
				o = arr.optJSONObject(0);
				startDate = ApiUtil.DateParser.parse(o.optString("startTime"));
			}
			
			result = calculator.getSummary(dailyRecords, rules, startDate, endDate, LoginTask.timeZone);
			
		} catch (Exception e)
		{
			String msg = ApiUtil.exceptionMessage(e);
			result = ApiUtil.newJsonObject();
			result.putOpt("resultCode", -1);
			result.putOpt("resultMessage", msg);
			result.putOpt("developerMessage", msg);
		}
		
		if (result.optInt("resultCode") != 0)
			DeviceInfo.log("EwdCore", 
					"error on EwdComplianceService.getCurrentStatus:" + 
					result.optString("developerMessage"));
		
		return result;
	}
	
	
	/**
	 * Removing before adding lets an update replace the entries that carry the same id instead of
	 * duplicating them.
	 */
	protected static void applyUpdate(JSONObject event)
		throws JSONException
	{
		removeEvents(event);
		applyEvents(event);
	}


	/**
	 * Same span and error handling as getCurrentStatus, but the summary is requested without the
	 * login time zone.
	 */
	public static JSONObject getInvestigationData()
			throws JSONException
	{
		JSONObject result;
		
		try
		{
			DailyRecords dailyRecords = new DailyRecords(ewdState);
			
			// from the first recorded event until now
			JSONArray arr = ewdState.optJSONArray("workRestEvents");
			JSONObject o;
			Date endDate = new Date();
			Date startDate = endDate;
			
			if (arr.length() > 0)
			{
				o = arr.optJSONObject(0);
				startDate = ApiUtil.DateParser.parse(o.optString("startTime"));
			}
			
			result = calculator.getSummary(dailyRecords, rules, startDate, endDate);
			
		} catch (Exception e)
		{
			String msg = ApiUtil.exceptionMessage(e);
			result = ApiUtil.newJsonObject();
			result.putOpt("resultCode", -1);
			result.putOpt("resultMessage", msg);
			result.putOpt("developerMessage", msg);
		}
		
		if (result.optInt("resultCode") != 0)
			DeviceInfo.log("EwdCore", 
					"error on EwdComplianceService.getDataForInvestigationAid:" + 
					result.optString("developerMessage"));
		
		return result;
	}
	
	
	/**
	 * The last entry is the latest by start time, because the list is kept sorted; its related
	 * entries are attached by its event id.
	 */
	public static JSONObject getLastWorkRestEvent()
	throws JSONException
	{
		JSONObject result = ApiUtil.newJsonObject();
			
		if (ewdState == null)
			return result;
		
		JSONArray arr;
		
		arr = ewdState.optJSONArray("workRestEvents");
		if (arr == null)
			return result;
		
		int cnt = arr.length();
		if (cnt == 0)
			return result;
		
		JSONObject last = arr.getJSONObject(cnt - 1);
		result.putOpt("workRestEvent", last);
		long eventId = last.optLong("eventId");
		
		attachEvent(result, "twoUpEvents", "twoUpEvent", "eventId", eventId);
		attachEvent(result, "workRestOptionEvents", "workRestOptionEvent", "eventId", eventId);
		attachEvent(result, "comments", "comment", "commentId", eventId);
		attachEvent(result, "numberPlateEvents", "numberPlateEvent", "eventId", eventId);
		
		return result;
	}

	
	/**
	 * Scans the whole list for the largest id, because the list is sorted by start time, not by
	 * id. With no events the result is 0.
	 */
	public static long getLatestEventId()
	{
		if (ewdState == null)
			return 0;
		
		JSONArray arr = ewdState.optJSONArray("workRestEvents");
		if (arr == null)
			return 0;
		
		int cnt = arr.length();
		if (cnt == 0)
			return 0;
		
		long maxId = 0, id;
		JSONObject o;
		
		for (int i = 0; i < cnt; i++)
		{
			o = arr.optJSONObject(i);
			id = o.optLong("eventId", 0);
			if (id > maxId)
				maxId = id;
		}
		
		return maxId;
	}
	
	
	/**
	 * Returns the start time of the first event in time order whose id is above the declared id;
	 * e.g. with declared id 40 and ids 38, 41, 42, it gives the start of event 41. It returns an
	 * empty string when every event is declared or nothing is loaded.
	 */
	public static String getUndeclaredStartTime()
	{
		if (ewdState == null)
			return "";
		
		JSONArray arr = ewdState.optJSONArray("workRestEvents");
		if (arr == null)
			return "";
		
		long lastEventId = ewdState.optLong("latestDeclaredEventId", 0), id;
		JSONObject event;
		
		for (int i = 0; i < arr.length(); i++)
		{
			event = arr.optJSONObject(i);
			id = event.optLong("eventId", 0);
			if (id > lastEventId)
				return event.optString("startTime");
		}

		return "";
	}
	
	
	/**
	 * Returns true when no rules are held, and on every other path it also returns true after
	 * logging the login's rule version.
	 */
	private static boolean checkRuleVersion()
	{
		if (rules == null)
			return true;
		
		int i, cnt = rules.size();
		if (cnt == 0)
			return true;
		
		Ruleset rs;
		
		for (i = 0; i < cnt; i++)
		{
			rs = rules.get(i);
		}
		
		String s = LoginTask.loginResponse.optString("ewdRuleVersion");
		ApiUtil.logRuleVersion(s);
		
		return true;
	}
}
