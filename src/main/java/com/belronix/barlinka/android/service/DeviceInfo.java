/*
 * Collects device, app and runtime facts for status reports, outgoing message metadata and a
 * timestamped local log. init must run first, so that the version fields and deviceId are set
 * before addDeviceInfo copies them into messages. The battery, network, toast, permission and URL
 * helpers all go through MainActivity.instance, so they need a live activity. buildStatus and
 * logDiagnostics both build a snapshot from the same private helpers: one returns it as JSON for a
 * caller, the other writes it to the log as one line.
 */
package com.belronix.barlinka.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;
import com.belronix.barlinka.android.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo
{
	/**
	 * Stays 0 until init reads the package info, and also stays 0 if that lookup fails.
	 */
	public static int versionCode;
	public static String versionName;
	private static DateFormatter dateFormatter = new DateFormatter("dd/MM/yyyy HH:mm:ss");
    public static String deviceId = null;
    
    public static String appBuild = "2020-09-24 01:00";
    
    private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    protected static String pendingMessage = null;
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	
	/**
	 * Every part comes from another service at call time, so each call gives a fresh snapshot; a
	 * failing JSON put propagates to the caller.
	 */
	public static JSONObject buildStatus()
		throws JSONException
	{
		JSONObject o = ApiUtil.newJsonObject();
		o.put("networkStatus", getNetworkStatus());
		o.put("batteryStatus", getBatteryStatus());
		o.put("location", getLocationStatus());
		o.put("messageQueue", MsgQueueService.getQueueStatus());
		o.put("updatePollingRate", ApiUtil.toJsonValue(MsgQueueService.pollingRate));
		o.put("logCount", ApiUtil.toJsonValue(getLogCount()));
		o.put("loginTime", dateFormatter.format(LoginTask.loginTime));
		
		return o;
	}

    public static JSONObject getLogs(int pageNo)
	    throws JSONException
	{
	    return MsgSender.getLogPage(pageNo);
    }
    
	
	/**
	 * Call once at startup, before any message is built, because addDeviceInfo reads versionCode
	 * and deviceId directly.
	 */
	public static void init(Context context)
	{
        try
        {
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionCode = pinfo.versionCode;
	        versionName = pinfo.versionName;
	        
        } catch (PackageManager.NameNotFoundException e) {}
        
        deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // This fixed ANDROID_ID value is not unique, so use a random id instead
        if ("9774d56d682e549c".equals(deviceId))
        	deviceId = UUID.randomUUID().toString();
	}
	
	
	/**
	 * Toasts must be shown on the UI thread, so the work is posted there and this returns at once,
	 * even when called from a background thread.
	 */
	public static void showToast(final String message)
	{
		MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
                Toast.makeText(MainActivity.instance, message, Toast.LENGTH_LONG).show();
            }
        });
	}
	
	
    /**
     * Builds a line such as "yyyyMMdd HH:mm:ss[area.threadId]text", with the day first and the
     * thread id after the area; any failure is swallowed so that logging can never break the
     * caller.
     */
    public static void log(String area, String line)
	{
	    try
	    {
    		Date d = new Date();
    		String ymd, stmp;
    		// The formats are shared by every thread that logs.
    		synchronized (dayFormat) {
    			ymd = dayFormat.format(d);
    			stmp = timeFormat.format(d);
    		}
    		
    		line = stmp + "[" + area + "." + Thread.currentThread().getId() + "]" + line;
            line = ymd + " " + line;
            
            MsgSender.saveLog(line);
            
	    } catch (Throwable e) {}
	}
	
	
    /**
     * Adds a "deviceInfo" object to root with the app, hardware and OS fields, the last known GPS
     * fix and the battery level. If any put fails, root gets no deviceInfo at all.
     */
    public  static void addDeviceInfo(JSONObject root)
    {
    	try
    	{
	        JSONObject o = ApiUtil.newJsonObject();
	        
	        // The numeric versionCode is sent here, not versionName.
	        o.put("appVersion", DeviceInfo.versionCode);
	        o.put("appBuild", DeviceInfo.appBuild);
	        o.put("deviceId", DeviceInfo.deviceId);
	        o.put("maker", android.os.Build.MANUFACTURER);
	        o.put("model", android.os.Build.MODEL);
	        o.put("build", android.os.Build.DISPLAY);
	        o.put("design", android.os.Build.DEVICE);
	        o.put("product", android.os.Build.PRODUCT);
	        o.put("serial", android.os.Build.SERIAL);
	        o.put("os", "Android " + Build.VERSION.RELEASE);
	
	        Location loc = LocationService.getLastLocation();
	        // The gps field is left out entirely when no fix has been recorded yet.
	        if (loc != null)
	        	o.put("gps", LocationService.toPositionJson(loc));
	        
	        addBatteryInfo(o);
	        
	        // This creation time is later paired with sentSuccessfulTimestamp, which markSent adds
	        // to the same object.
	        o.put("messageCreatedTimestamp",
	                ApiUtil.DateParser.format(new Date()));
	                
	        root.put("deviceInfo", o);
	        
    	} catch (JSONException e) {}
    }

    
    /**
     * Returns true only if the permission is already granted; when it asks the user, it still
     * returns false, because the answer arrives later through the activity's permission callback
     * with request code 100.
     */
    public static boolean checkPermission(String permission, boolean requestForResult)
    {
    	if (ContextCompat.checkSelfPermission(MainActivity.instance, permission) 
    				== PackageManager.PERMISSION_GRANTED) 
            return true;
    	
        // Ask the user for the permission
        if (requestForResult)
            ActivityCompat.requestPermissions(MainActivity.instance, new String[]{permission},
                    100);

    	    	
    	return false;
    }
    
    
    /**
     * A result of -1 means the log store could not be read, which keeps it apart from a real count
     * of 0.
     */
    public static int getLogCount()
    {
    	try
    	{
	    	return MsgSender.countLogs();
	    	
    	} catch (Exception e) {}
    	
    	return -1;
    }
    
    
    /**
     * Placeholders from the login are filled into the URL before the system viewer is asked to
     * open it.
     */
    public static void openUrl(String url)
    {
    	url = ApiUtil.buildUrl(url, LoginTask.placeholders);
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	MainActivity.instance.startActivity(browserIntent);
    }
    
	
	/**
	 * Returns false when the message carries no deviceInfo object, so only messages built through
	 * addDeviceInfo can be stamped.
	 */
	public static boolean markSent(JSONObject message)
	{
		JSONObject info = message.optJSONObject("deviceInfo");
		if (info == null)
			return false;
		
		try
		{
			info.put("sentSuccessfulTimestamp", ApiUtil.DateParser.format(new Date()));
			return true;
			
		} catch (JSONException e) {}
		
		return false;
	}

	
	/**
	 * Passing a null receiver returns the sticky battery intent without registering anything.
	 * Percent is level*100/scale, truncated: level 7 of scale 8 gives 87. A full battery counts as
	 * charging.
	 */
	private static void addBatteryInfo(JSONObject info)
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = MainActivity.instance.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		String chargingState = "discharging";
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                     status == BatteryManager.BATTERY_STATUS_FULL;
		if (isCharging)
			chargingState = "charging";
		
		int batLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int batteryPct = (int)(((float)batLevel * 100) / (float)batteryScale);
		
		try
		{
			info.put("battery", batteryPct);
			info.put("batteryStatus", chargingState);
			
		} catch (JSONException e) {}
	}

	
    /**
     * Each part that fails is replaced by its exception message, so one line is always logged.
     * Queued messages are sent only while a session is logged in, and the result is always true.
     */
    public static boolean logDiagnostics()
	    throws JSONException
    {
	    String status;
	    
	    try
	    {
	    	status = MsgQueueService.getQueueStatus();
	    	
	    } catch (Exception e)
	    {
	    	status = ApiUtil.exceptionMessage(e);
	    }
	    
	    try
	    {
	    	status += ",Battery:" + getBatteryStatus();
	    	
	    } catch (Exception e)
	    {
	    	status += ",Battery:" + ApiUtil.exceptionMessage(e);
	    }
	    
	    status += "," + LocationService.getStatus();
	    
	    status += ",ScreenOn:" + SessionManager.getPreference("keepScreenOn");
	    
	    log("Device", "MsgQueue:" + status);
	    
	    if (SessionManager.loggedIn)
	    	MsgSender.drainQueue();
	    
	    return true;
    }
    
    
    /**
     * Gives the state name, then the type, then any subtype, e.g. "CONNECTED type:MOBILE(LTE)". A
     * network that is missing or not connected gives the same fixed text.
     */
    private static String getNetworkStatus()
    {
		ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return "No Active Connection";
		
		if (info.isConnected() == false)
			return "No Active Connection";
		
		String s = " type:" + info.getTypeName();
		String subtype = info.getSubtypeName();
		if (ApiUtil.isEmpty(subtype) == false)
			s += "(" + subtype + ")";

		s = info.getState().name() + s;
		
		return s;
    }


	/**
	 * Uses the same sticky-intent calculation as addBatteryInfo but returns text, e.g. level 45 of
	 * scale 100 while charging gives "45% charging".
	 */
	private static String getBatteryStatus()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = MainActivity.instance.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		String chargingState = "discharging";
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                     status == BatteryManager.BATTERY_STATUS_FULL;
		if (isCharging)
			chargingState = "charging";
		
		int batLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int batteryPct = (int)(((float)batLevel * 100) / (float)batteryScale);
		
		return batteryPct + "% " + chargingState;
	}

	
	/**
	 * Gives "unknown" when there is no fix, and the exception message instead of throwing when the
	 * lookup fails.
	 */
	private static String getLocationStatus()
	{
		String s;
		
		try
		{
			Location loc = LocationService.getLastLocation();
			if (loc == null)
				return "unknown";
			
			return LocationService.toDisplayString(loc);
			
		} catch (Exception e)
		{
			s = ApiUtil.exceptionMessage(e);
		}
		
		return s;
	}
}
