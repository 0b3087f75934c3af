/*
 * Gathers facts about the device, this app, other installed packages, the network, sensors and
 * location, and returns most of them as JSON text. It also starts activities, posts and cancels
 * notifications, shows toasts, runs a command and reads or writes the clipboard. The methods of
 * SystemEx are all static and keep no state except the last toast and the cached user id.
 * Permissions are named by the RIGHT_* integers, which index ARR_RIGHTS and match the RIGHT enum
 * values. checkRight gates the reads of phone state and location, and getUserId relies on userdir
 * for where it keeps its fallback id file.
 */
package com.velronor.kit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.velronor.act.AdViewAct;
import com.velronor.device.DeviceUtils;
import com.velronor.device.LocationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and constants; each method takes a Context and does not keep it.
 */
public class SystemEx {

	/**
	 * Sensor names written into the JSON array by getSensorInfo, one per recognised Sensor type.
	 */
	public static final String SENSOR_NAME_ACCELEROMETER = "accelerometer";
	public static final String SENSOR_NAME_ACCELEROMETER_UNCALIBRATED = "accelerometer_uncalibrated";
	public static final String SENSOR_NAME_AMBIENT_TEMPERATURE = "ambient_temperature";
	public static final String SENSOR_NAME_GAME_ROTATION_VECTOR = "game_rotation_vector";
	public static final String SENSOR_NAME_GEOMAGNETIC_ROTATION_VECTOR = "geomagnetic_rotation_vector";
	public static final String SENSOR_NAME_GRAVITY = "gravity";
	public static final String SENSOR_NAME_GYROSCOPE = "gyroscope";
	public static final String SENSOR_NAME_GYROSCOPE_UNCALIBRATED = "gyroscope_uncalibrated";
	public static final String SENSOR_NAME_HEART_BEAT = "heart_beat";
	public static final String SENSOR_NAME_HEART_RATE = "heart_rate";
	public static final String SENSOR_NAME_LIGHT = "light";
	public static final String SENSOR_NAME_LINEAR_ACCELERATION = "linear_acceleration";
	public static final String SENSOR_NAME_LOW_LATENCY_OFFBODY_DETECT = "low_latency_offbody_detect";
	public static final String SENSOR_NAME_MAGNETIC_FIELD = "magnetic_field";
	public static final String SENSOR_NAME_MAGNETIC_FIELD_UNCALIBRATED = "magnetic_field_uncalibrated";
	public static final String SENSOR_NAME_MOTION_DETECT = "motion_detect";
	public static final String SENSOR_NAME_ORIENTATION = "orientation";
	public static final String SENSOR_NAME_POSE_6DOF = "pose_6dof";
	public static final String SENSOR_NAME_PRESSURE = "pressure";
	public static final String SENSOR_NAME_PROXIMITY = "proximity";
	public static final String SENSOR_NAME_RELATIVE_HUMIDITY = "relative_humidity";
	public static final String SENSOR_NAME_ROTATION_VECTOR = "rotation_vector";
	public static final String SENSOR_NAME_SIGNIFICANT_MOTION = "significant_motion";
	public static final String SENSOR_NAME_STATIONARY_DETECT = "stationary_detect";
	public static final String SENSOR_NAME_STEP_COUNTER = "step_counter";
	public static final String SENSOR_NAME_STEP_DETECTOR = "step_detector";
	public static final String SENSOR_NAME_TEMPERATURE = "temperature";

	/**
	 * Permission codes: each value is an index into ARR_RIGHTS and equals the matching RIGHT enum
	 * value, so all three lists must change together; valid codes are 1 to 8, and 0 and 9 bound
	 * the range.
	 */
	public static final int RIGHT_INVALID = 0;
	public static final int RIGHT_READ_PHONE_STATE = 1;
	public static final int RIGHT_READ_EXTERNAL_STORAGE = 2;
	public static final int RIGHT_WRITE_EXTERNAL_STORAGE = 3;
	public static final int RIGHT_INTERNET = 4;
	public static final int RIGHT_ACCESS_WIFI_STATE = 5;
	public static final int RIGHT_ACCESS_NETWORK_STATE = 6;
	public static final int RIGHT_ACCESS_FINE_LOCATION = 7;
	public static final int RIGHT_ACCESS_COARSE_LOCATION = 8;
	public static final int RIGHT_MAXCOUNT = 9;
	/**
	 * Last toast shown by tips, kept so the next call can cancel it before showing its own.
	 */
	public static Toast toast;
	/**
	 * Cached user id, filled by getUserId and reused while it matches 32 letters or digits.
	 */
	public static String strUserId;
	/**
	 * Permission strings indexed by the RIGHT_* codes; slots 0 and 9 are null, so only indices 1
	 * to 8 name a permission.
	 */
	public static final String[] ARR_RIGHTS = {null, "android.permission.READ_PHONE_STATE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE",
			"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION", null};
	/**
	 * Enum view of the RIGHT_* codes; its numbers must stay equal to those constants because
	 * toString indexes ARR_RIGHTS with them.
	 */
	public enum RIGHT{	
		INVALID(0),
		READ_PHONE_STATE(1),
		READ_EXTERNAL_STORAGE(2),
		WRITE_EXTERNAL_STORAGE(3),
		INTERNET(4),
		ACCESS_WIFI_STATE(5),
		ACCESS_NETWORK_STATE(6),
		ACCESS_FINE_LOCATION(7),
		ACCESS_COARSE_LOCATION(8),
		MAXCOUNT(9);
		
		private int m_nValue = 0;  
		private RIGHT(int nValue){
			m_nValue=nValue;
		}
	    public int toInteger(){
	    	return m_nValue;
	    }
	    /**
	     * Returns the Android permission string, or null for INVALID and MAXCOUNT, whose slots in
	     * ARR_RIGHTS are null.
	     */
	    @Override public String toString(){
	    	return ARR_RIGHTS[m_nValue];
	    }
	    /**
	     * Maps 1 to 8 to their constants; every other number, 9 included, gives INVALID, never
	     * MAXCOUNT.
	     */
	    public static RIGHT fromInteger(int nRight){
	    	switch (nRight) {
			case 1: return READ_PHONE_STATE;
			case 2: return READ_EXTERNAL_STORAGE;
			case 3: return WRITE_EXTERNAL_STORAGE;
			case 4: return INTERNET;
			case 5: return ACCESS_WIFI_STATE;
			case 6: return ACCESS_NETWORK_STATE;
			case 7: return ACCESS_FINE_LOCATION;
			case 8: return ACCESS_COARSE_LOCATION;
			default: break;
			}
	    	return INVALID;
	    }
	    /**
	     * Null input gives null, while a string that matches none of the eight permission names
	     * gives INVALID; the loop stops at index 8, so the null in slot 9 is never compared.
	     */
	    public static RIGHT fromString(String strRight){
			if(null!=strRight){
	    		int i=1;
	    		for(;i<SystemEx.RIGHT_MAXCOUNT;i++){
	    			if(SystemEx.ARR_RIGHTS[i].equals(strRight))
	    				return fromInteger(i);
	    		}
	    		return INVALID;
	    	}
	    	return null;
	    }
	}
	/**
	 * Returns app name, package name and version name of an archive file as a JSON object; a
	 * missing file or unreadable archive yields three empty strings.
	 */
	static public String analysisPackageFileInfo(Context context,String strFileName){
		String strAppName = "";
		String strPkgName = "";
		String strVerCode = "";
		if(new File(strFileName).exists()){
			PackageManager pm = context.getPackageManager();
			// Reads the archive without installing it; a null result means the file is not a
			// parseable package.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(strFileName, PackageManager.GET_ACTIVITIES);
			if(packageInfo!=null){
				try {
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					// The "vercode" key holds versionName, the text version, not the numeric
					// versionCode.
					strVerCode = packageInfo.versionName;
					if(appInfo!=null){
						strPkgName = appInfo.packageName;
						strAppName = appInfo.loadLabel(pm).toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// JSONObject.quote escapes and wraps each value in double quotes, so the format string
		// supplies no quotes of its own.
		return String.format("{\"appname\":%s,\"pkgname\":%s,\"vercode\":%s}",
				JSONObject.quote(strAppName==null?"":strAppName),JSONObject.quote(strPkgName==null?"":strPkgName),JSONObject.quote(strVerCode==null?"":strVerCode));
	}
	/**
	 * Reports whether this app holds the permission for a RIGHT_* code; codes outside 1 to 8 give
	 * false. For example 7 maps through RIGHT to the fine location permission string.
	 */
	static public boolean checkRight(Context context, int nRight){
		if(nRight>RIGHT_INVALID&&nRight<RIGHT_MAXCOUNT){
			String strRight = RIGHT.fromInteger(nRight).toString();
			// Before Android M the PackageManager lookup is used, since
			// Context.checkSelfPermission is only available from M on.
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
				return PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(strRight);
	    	else
	    		return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(strRight, context.getPackageName());
		}
		return false;
	}
	/**
	 * Before Jelly Bean MR1 there is no static default user agent, so a throwaway WebView is built
	 * to read it; that path needs a thread where WebView can be created.
	 */
	static public String defaultUserAgent(Context context){
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
			return WebSettings.getDefaultUserAgent(context);
		else
			return new WebView(context).getSettings().getUserAgentString();
	}
	/**
	 * Returns true as soon as the process starts; it neither waits for the command nor reads its
	 * output, and Runtime.exec splits the string on whitespace.
	 */
	static public boolean exec(Context context,String strCmd){
		boolean bRet=false;
		try {
			Runtime.getRuntime().exec(strCmd);
			bRet=true;
		} catch (IOException e) {}
		return bRet;
	}
	static public String getAddress(Context context,double dbLatitude,double dbLongitude){
		return LocationUtils.getAddress(context, dbLatitude, dbLongitude);
	}
	/**
	 * Returns package, label, version code and version name of this app as JSON, or null when any
	 * lookup fails.
	 */
	static public String getAppInfo(Context context){
		PackageManager pkgManager = null;
		PackageInfo pkgInfo = null;
		ApplicationInfo appInfo = null;
		String strRet = null;
		try {
			pkgManager = context.getApplicationContext().getPackageManager();
	         if(pkgManager==null)
	        	 return strRet;
	         pkgInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
	         if(pkgInfo==null)
	        	 return strRet;
	         appInfo = pkgManager.getApplicationInfo(context.getPackageName(), 0);
	         if(appInfo==null) 
	        	 return strRet;     
	    } catch (PackageManager.NameNotFoundException re) {
	    	
	    }
	    // Repeats the null checks because a NameNotFoundException leaves the objects null without
	    // returning inside the try.
	    if(pkgManager==null||pkgInfo==null||appInfo==null) 
        	return strRet;     
		String strPkg = context.getPackageName();
		// The label comes from the label resource id, so a label given as literal text is not read
		// here.
		String strName = context.getResources().getString(pkgInfo.applicationInfo.labelRes);
		int nVerCode = pkgInfo.versionCode;
		String strVerName = pkgInfo.versionName;
		// The version code is printed inside quotes, so it reaches the JSON as a string; a null
		// version name becomes the text "null" through String.valueOf.
		return String.format("{\"pkg\":%s, \"name\":%s, \"vercode\":\"%d\", \"vername\":%s}",JSONObject.quote(strPkg), JSONObject.quote(strName), nVerCode, JSONObject.quote(String.valueOf(strVerName)));
	}
	static public String getClipData(Context context){
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);;
		String strRet = "";
		if(clipboard!=null){
			ClipData clip = clipboard.getPrimaryClip();
			// Yields the first clip item's text, or an empty string when there is no clip, no
			// items, no first item or no text.
			strRet = (clip==null)?"":((clip.getItemCount()==0)?"":((clip==null)?"":((clip.getItemAt(0)==null)?"":(clip.getItemAt(0).getText()==null)?"":(clip.getItemAt(0).getText().toString()))));
		}
		return strRet;
	}
	/**
	 * Encodes the active network as two numbers, TYPE and ISP, both 6 when there is no active
	 * network or it is neither mobile nor Wi-Fi.
	 */
	static public String getConnectInfo(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		int nType=6;
		int nISP=6;
		if(info!=null){
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_WIFI:
				// Wi-Fi sets TYPE to 4 first, but the subtype switch below may overwrite it.
				if(info.getType()==ConnectivityManager.TYPE_WIFI)
					nType=4;
				// the subtype is evaluated for both mobile and wifi connections
				switch(info.getSubtype()){
				// For example an LTE subtype gives TYPE 3 and ISP 1, a UMTS subtype TYPE 1 and ISP
				// 2, and an unlisted subtype keeps the earlier values.
				case TelephonyManager.NETWORK_TYPE_1xRTT: 
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA: 
					nISP=4;
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE: 
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD: 
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS: 
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA: 
					nType=2;
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN: 
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE: 
					nType=3;
					nISP=1;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS: 
					nISP=2;
					nType=1;
					break;
				case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
					nISP=1;
					nType=2;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		return String.format("{\"TYPE\":%d,\"ISP\":%d}",nType, nISP);
	}
	/**
	 * Builds a JSON description of the device model, external storage size and screen; CPU and RAM
	 * fields are always 0.
	 */
	static public String getHardwareInfo(Context context){
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		String strRet = null;
		long nBlockCount=fs.getBlockCount();
		long nBlockCountFree=fs.getAvailableBlocks();
		long nBlockSize=fs.getBlockSize();
		// Byte counts are block counts times block size, done in long; for example 1000 blocks of
		// 4096 bytes give 4096000.
		long nTotalSize = nBlockCount*nBlockSize;
		long nFreeSize = nBlockCountFree*nBlockSize;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("Manufacturer", Build.MANUFACTURER); 
			jsonObj.put("Brand", Build.BRAND); 
			jsonObj.put("VendorName", Build.MANUFACTURER); 
			jsonObj.put("VendorBackName", ""); 
			jsonObj.put("ModelName", Build.MODEL); 
			jsonObj.put("ModelBackName", ""); 
			jsonObj.put("CPUName", Build.DEVICE); 
			jsonObj.put("CPUFreq", 0);
			jsonObj.put("CPUCores", 0);
			jsonObj.put("RAMSize", 0);
			jsonObj.put("DiskSize", nTotalSize);
			jsonObj.put("AvailableDiskSize", nFreeSize);
			jsonObj.put("ScreenWidth", dm.widthPixels);
			jsonObj.put("ScreenHeight", dm.heightPixels);
			// DPI and PPI both carry the same densityDpi value.
			jsonObj.put("DPI", dm.densityDpi);
			jsonObj.put("PPI", dm.densityDpi);
			jsonObj.put("Type", 1); 
			strRet = jsonObj.toString();
		}catch (Exception e){
			e.printStackTrace();
		}
		return strRet;
	}
	static public String getHardwareStatus(Context context){
		return null;
	}
	/**
	 * Returns a JSON array of objects with package and name; with bAllApps false only packages
	 * with the system flag are kept.
	 */
	static public String getInstalledAppInfo(Context context,boolean bAllApps,boolean bReturnLabel){
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfo = packageManager.getInstalledPackages(0);
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		String strRet = "[]";
		for(PackageInfo pi : packageInfo) {
			if (bAllApps) {
				apps.add(pi);
			} else {
				// Reads applicationInfo without a null check, so a package without one throws
				// here, outside the try, and the exception reaches the caller.
				if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					apps.add(pi);
				}
			}
		}
		JSONArray jsonArr = new JSONArray();
		try{
			for(PackageInfo iApp : apps) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("pkg", iApp.packageName);				
				String strName = null;
				// The application's name, unless the label is asked for; the label where there is no
				// name.
				if(!bReturnLabel){		
					if(null!=iApp.applicationInfo.name)
						strName = iApp.applicationInfo.name;
					else{
						// Second lookup for the class name when the package's own ApplicationInfo
						// has none; a NameNotFoundException here is caught below and "[]" is
						// returned.
						ApplicationInfo ai = packageManager.getApplicationInfo(iApp.packageName, 0);
						if(ai!=null&&null!=ai.name)
							strName=ai.name;
					}
				}
				// The visible label fills the name when the label was asked for or no class name
				// was found; if all fail the name is an empty string.
				if(null==strName&&null!=iApp.applicationInfo){
					CharSequence cs = iApp.applicationInfo.loadLabel(packageManager);
					if(cs!=null)
						strName =  cs.toString();
				}
				if(null==strName)
					strName="";
				jsonObj.put("name", strName);
				jsonArr.put(jsonObj);
			}			
			strRet = jsonArr.toString();
		}catch (Exception e){
			// Any failure while building the array discards the partial list and gives "[]".
			return strRet;
		}
		return strRet;
	}
	/**
	 * Returns null unless fine or coarse location is granted; otherwise the result is whatever
	 * LocationUtils.getLatLng gives.
	 */
	static public double[] getLocation(Context context){
		if(!checkRight(context,SystemEx.RIGHT_ACCESS_FINE_LOCATION)
				&&!checkRight(context,SystemEx.RIGHT_ACCESS_COARSE_LOCATION))
			return null;
		return LocationUtils.getLatLng(context);
	}
	/**
	 * Returns OS name, release, device and subscriber ids and the Android id as JSON; ids that are
	 * not granted or not present become empty strings.
	 */
	static public String getOSInfo(Context context){
		String strIMEI = null, strIMSI = null;
		// The telephony ids are read only when the phone state permission is held.
		if(checkRight(context,SystemEx.RIGHT_READ_PHONE_STATE)){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			strIMEI = tm.getDeviceId();
			strIMSI = tm.getSubscriberId();
		}
		String strAId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		JSONObject jsonObj = new JSONObject(); 
	    try { 
	        jsonObj.put("OSName", "Android"); 
	        jsonObj.put("OSVersion", Build.VERSION.RELEASE); 
	        jsonObj.put("IMEI", null==strIMEI?"":strIMEI); 
	        jsonObj.put("IMSI", null==strIMSI?"":strIMSI); 
	        // IDFA, IDFV, NMAC and the ROM fields are always empty on this path.
	        jsonObj.put("IDFA", ""); 
	        jsonObj.put("IDFV", ""); 
	        jsonObj.put("AID", null==strAId?"":strAId); 
	        jsonObj.put("NMAC", ""); 
	        jsonObj.put("ROMName", ""); 
	        jsonObj.put("ROMVersion", ""); 
	        return jsonObj.toString(); 
	    } catch (Exception e) { 
	        e.printStackTrace(); 
	    } 
	    return null;  
	}
	static public String getRuntimeInfo(Context context){
		return null;
	}
	/**
	 * Returns width then height in pixels as a two-element array, taken from the current display
	 * metrics.
	 */
	static public int[] getScreenSize(Context context){
		int[] size = new int[2];
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		size[0] = dm.widthPixels;
		size[1] = dm.heightPixels;
		return size;
	}
	/**
	 * Lists the names of the device's sensors as a JSON array, "[]" when there is no sensor
	 * service.
	 */
	static public String getSensorInfo(Context context){
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);			
		String strRet = "[]";
		if(sensorManager!=null){
			List<Sensor> sensor = sensorManager.getSensorList(Sensor.TYPE_ALL); 
			JSONArray jsonArray = new JSONArray();
			// Each sensor adds one entry, so two sensors of the same type produce the name twice.
			for(Sensor s:sensor){
				switch(s.getType()) {
					case Sensor.TYPE_ACCELEROMETER:
						jsonArray.put(SystemEx.SENSOR_NAME_ACCELEROMETER);
						break;
					case Sensor.TYPE_MAGNETIC_FIELD:
						jsonArray.put(SystemEx.SENSOR_NAME_MAGNETIC_FIELD);
						break;
					case Sensor.TYPE_ORIENTATION:
						jsonArray.put(SystemEx.SENSOR_NAME_ORIENTATION);
						break;
					case Sensor.TYPE_GYROSCOPE:
						jsonArray.put(SystemEx.SENSOR_NAME_GYROSCOPE);
						break;
					case Sensor.TYPE_LIGHT:
						jsonArray.put(SystemEx.SENSOR_NAME_LIGHT);
						break;
					case Sensor.TYPE_PRESSURE:
						jsonArray.put(SystemEx.SENSOR_NAME_PRESSURE);
						break;
					case Sensor.TYPE_TEMPERATURE:
						jsonArray.put(SystemEx.SENSOR_NAME_TEMPERATURE);
						break;
					case Sensor.TYPE_PROXIMITY:
						jsonArray.put(SystemEx.SENSOR_NAME_PROXIMITY);
						break;
					case Sensor.TYPE_GRAVITY:
						jsonArray.put(SystemEx.SENSOR_NAME_GRAVITY);
						break;
					case Sensor.TYPE_LINEAR_ACCELERATION:
						jsonArray.put(SystemEx.SENSOR_NAME_LINEAR_ACCELERATION);
						break;
					case Sensor.TYPE_ROTATION_VECTOR:
						jsonArray.put(SystemEx.SENSOR_NAME_ROTATION_VECTOR);
						break;
					case Sensor.TYPE_RELATIVE_HUMIDITY:
						jsonArray.put(SystemEx.SENSOR_NAME_RELATIVE_HUMIDITY);
						break;
					case Sensor.TYPE_AMBIENT_TEMPERATURE:
						jsonArray.put(SystemEx.SENSOR_NAME_AMBIENT_TEMPERATURE);
						break;
					case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
						jsonArray.put(SystemEx.SENSOR_NAME_MAGNETIC_FIELD_UNCALIBRATED);
						break;
					case Sensor.TYPE_GAME_ROTATION_VECTOR:
						jsonArray.put(SystemEx.SENSOR_NAME_GAME_ROTATION_VECTOR);
						break;					
					case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
						jsonArray.put(SystemEx.SENSOR_NAME_GYROSCOPE_UNCALIBRATED);
						break;					
					case Sensor.TYPE_SIGNIFICANT_MOTION:
						jsonArray.put(SystemEx.SENSOR_NAME_SIGNIFICANT_MOTION);
						break;					
					case Sensor.TYPE_STEP_DETECTOR:
						jsonArray.put(SystemEx.SENSOR_NAME_STEP_DETECTOR);
						break;					
					case Sensor.TYPE_STEP_COUNTER:
						jsonArray.put(SystemEx.SENSOR_NAME_STEP_COUNTER);
						break;					
					case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
						jsonArray.put(SystemEx.SENSOR_NAME_GEOMAGNETIC_ROTATION_VECTOR);
						break;					
					case Sensor.TYPE_HEART_RATE:
						jsonArray.put(SystemEx.SENSOR_NAME_HEART_RATE);
						break;
					case Sensor.TYPE_POSE_6DOF:
						jsonArray.put(SystemEx.SENSOR_NAME_POSE_6DOF);
						break;					
					case Sensor.TYPE_STATIONARY_DETECT:
						jsonArray.put(SystemEx.SENSOR_NAME_STATIONARY_DETECT);
						break;					
					case Sensor.TYPE_MOTION_DETECT:
						jsonArray.put(SystemEx.SENSOR_NAME_MOTION_DETECT);
						break;					
					case Sensor.TYPE_HEART_BEAT:
						jsonArray.put(SystemEx.SENSOR_NAME_HEART_BEAT);
						break;
					case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
						jsonArray.put(SystemEx.SENSOR_NAME_LOW_LATENCY_OFFBODY_DETECT);
						break;					
					case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
						jsonArray.put(SystemEx.SENSOR_NAME_ACCELEROMETER_UNCALIBRATED);
						break;					
					// Unrecognised types are skipped and add nothing.
					default:
						continue;
				}
            }
			strRet = jsonArray.toString();
		}
		return strRet;
	}
	/**
	 * Returns a stable id for this device: the cached value if it is 32 letters or digits, else a
	 * hash of device ids, else an id read from or written to a file.
	 */
	static public String getUserId(Context context){
		if(strUserId!=null&&Pattern.matches("^[A-Za-z0-9]{32}$", strUserId))
			return strUserId;
		StringBuffer strBuff=new StringBuffer();
		if(checkRight(context,RIGHT_READ_PHONE_STATE )){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			// When the device id is null, StringBuffer appends the text "null", so the buffer is
			// almost never empty.
			strBuff.append(tm.getDeviceId());
		}
		String strAId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		strBuff.append(strAId);
		String strId = strBuff.toString();
		if(!TextUtils.isEmpty(strId)){
			try {
				// The id is the MD5 of the combined ids passed through bytesToHex; a failure here
				// leaves strUserId as it was.
				strUserId=DeviceUtils.bytesToHex(DeviceUtils.md5(strId.getBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A hashed id is returned without the 32-character check used at the top.
		if(!TextUtils.isEmpty(strUserId)){
			return strUserId;
		}
		// Fallback file under userdir; userdir already ends in a slash, so the path holds a double
		// slash.
		strId=SystemEx.userdir(context)+"/velronor";
		byte[] bytes=DeviceUtils.readFileBytes(strId);
		if(null!=bytes){
			strUserId=new String(bytes);
			// A file whose contents do not match the pattern is deleted below and replaced with a
			// new UUID string.
			if(Pattern.matches("^[A-Za-z0-9]{32}$", strUserId))
				return strUserId;
		}
		File file=new File(strId);
		if(file.exists()) file.delete();
		
		strUserId=Help.newUUIDString();
		// writeBytesIfAbsent only writes when the file is absent, which is why the bad file is
		// deleted first.
		DeviceUtils.writeBytesIfAbsent(strId, strUserId.getBytes());
		
		return strUserId;
	}
	/**
	 * Returns the current Wi-Fi connection and MAC address as JSON, with empty strings and zeros
	 * where there is no connection info.
	 */
	static public String getWifiInfo(Context context){
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifi.getConnectionInfo();
	    int nIPAddr=null==wifiInfo?0:wifiInfo.getIpAddress();
	    // An IP of 0 means no address and gives an empty string rather than the text of 0.0.0.0.
	    String strIPAddr =nIPAddr==0?"":DeviceUtils.intToIp(nIPAddr);
	    String strMac = DeviceUtils.getMacAddress(context);
	    JSONObject jsonObj = new JSONObject(); 
	    try { 
	    	jsonObj.put("BSSID", null==wifiInfo?"":wifiInfo.getBSSID()); 
	    	jsonObj.put("SSID", null==wifiInfo?"":wifiInfo.getSSID());
	    	jsonObj.put("IPADDR", strIPAddr);
	    	jsonObj.put("RSSI", null==wifiInfo?0:wifiInfo.getRssi());
	    	// Frequency is read only from Lollipop on, since WifiInfo.getFrequency is not
	    	// available earlier.
	    	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
	    		jsonObj.put("FREQ", null==wifiInfo?0:wifiInfo.getFrequency());
	    	else
	    		jsonObj.put("FREQ", 0);
	    	jsonObj.put("MAC", null==strMac?"":strMac);
	        return jsonObj.toString(); 
	    } catch (Exception e) { 
	        e.printStackTrace(); 
	    } 
	    return null;
	}
	/**
	 * Opens the system installer for an archive file and returns true once the activity starts,
	 * not when installation finishes.
	 */
	static public boolean install(Context context,String strFileName){
		boolean bRet=true;
		try {
			final File file = new File(strFileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        Uri data=null;
	        // From Android N file URIs cannot leave the app, so a content URI is built from the
	        // authority package name plus ".fileprovider", for example
	        // "com.example.app.fileprovider", and read access is granted.
	        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
		        data = FileProvider.getUriForFile(context,
			            context.getPackageName()+".fileprovider",
			            file);
	        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        }else
	        	data = Uri.fromFile(file);
		    intent.setDataAndType(data, "application/vnd.android.package-archive");
	        // Any exception, such as a provider mismatch in getUriForFile or no installer
	        // activity, makes the result false.
	        context.startActivity(intent);			
		} catch (Exception e) {
			e.printStackTrace();
			bRet=false;
		}
		return bRet;
	}
	/**
	 * Posts a notification that opens strURL when tapped; returns false when the URL is null or
	 * empty or this app's info cannot be read.
	 */
	static public boolean localPushNotify(Context context,String strTitle,String strContent,LImage image,String strURL,int nId){
		if(null!=strURL&&!strURL.equals("")){
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(strURL));
			// NEW_TASK is needed because the activity is started from outside an activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager pm = null;
	        ApplicationInfo appInfo = null;
	        try {
	            pm = context.getApplicationContext().getPackageManager();
	            appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
	        } catch (PackageManager.NameNotFoundException e) {}
	        if(appInfo==null)
	        	return false;
	        // The given image supplies the large icon; otherwise the app icon is used.
	        Bitmap bmpIcon = (image==null||image.getBitmap()==null)?null:image.getBitmap();
	        if(bmpIcon==null){
	        	Drawable icon = pm.getApplicationIcon(appInfo);
	        	if(icon instanceof BitmapDrawable){
	        		bmpIcon=((BitmapDrawable)icon).getBitmap();
	        	}else{
	        		// An adaptive icon, or any other kind, is drawn into a bitmap of its size.
	        		bmpIcon = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
	        		Canvas canvas = new Canvas(bmpIcon);
	        		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        		icon.draw(canvas);
	        	}
	        }
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Request code 0 is shared by every call, so the intents must differ in their data for
			// the system to keep them apart.
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = new Notification.Builder(context);  
			builder.setContentTitle(null==strTitle?"":strTitle);
			builder.setContentText(null==strContent?"":strContent);
			builder.setContentIntent(pi);
			builder.setAutoCancel(true);
			// A transparent colour resource serves as the small icon, so the status bar entry
			// shows no visible glyph.
			builder.setSmallIcon(android.R.color.transparent);
			builder.setLargeIcon(bmpIcon);
			// Builder.build appeared in Jelly Bean; earlier versions use getNotification.
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
				nm.notify(nId, builder.build());
			else
				nm.notify(nId, builder.getNotification());
			return true;
		}else
			return false;
	}
	/**
	 * Sends a VIEW intent for the link so another app can handle it; false when no activity
	 * accepts it or the URI cannot be started.
	 */
	static public boolean openApp(Context context,String strLinkURL){
		boolean bRet=false;
		try{
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(strLinkURL));
			context.startActivity(intent);
	    	bRet=true;
		}catch(Exception e){}
		return bRet;
	}
	/**
	 * Opens the link either inside AdViewAct, passing it as the "url" extra, or in whichever app
	 * handles a VIEW intent.
	 */
	static public boolean openUrl(Context context,String strLinkURL,boolean bEmbedded){
		boolean bRet=false;
		try{
			Intent intent = null;
			if(bEmbedded){
				intent = new Intent(context, AdViewAct.class);
				intent.putExtra("url", strLinkURL);
			}else{
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(strLinkURL));
			}
			// Set on both paths so the launch works from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);			
			bRet=true;
		}catch(Exception e){}
		return bRet;
	}
	static public String pwd(Context context){
		return "";
	}
	static public boolean remotePushNotify(Context context){
		return false;
	}
	/**
	 * Cancels the notification posted with this id; it returns true even when no such notification
	 * was showing.
	 */
	static public boolean removeNotify(Context context,int nID){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    if(nm==null)
	    	return false;
	    nm.cancel(nID);
	    return true;
	}
	/**
	 * Does not prompt the user; it repeats the checkRight test and reports whether the permission
	 * is already granted.
	 */
	static public boolean requestRight(Context context, int nRight){
		if(nRight>RIGHT_INVALID&&nRight<RIGHT_MAXCOUNT){
			String strRight = RIGHT.fromInteger(nRight).toString();
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
				return PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(strRight);
	    	else
	    		return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(strRight, context.getPackageName());
		}
		return false;
	}
	static public void setClipData(Context context,String strData){
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);;
		// The clip gets an empty label; a null string is passed through as the clip's text.
		ClipData clip=ClipData.newPlainText("", strData);
		if(clipboard!=null)
			clipboard.setPrimaryClip(clip);
	}
	/**
	 * Shows a toast, first cancelling the one from the previous call so only the newest stays on
	 * screen.
	 */
	static public boolean tips(Context context,String strText,int nDuration){
		boolean bRet=true;
		try {
			if (toast != null) {
				toast.cancel();
			}
			// nDuration goes straight to Toast.makeText, which expects Toast.LENGTH_SHORT or
			// LENGTH_LONG.
			toast = Toast.makeText(context, strText, nDuration);
			toast.show();
		} catch (Exception e) {
			bRet=false;
		}
		return bRet;
	}
	/**
	 * Returns the stored "adx_userdir" preference when set, otherwise a directory path built from
	 * external cache or storage ending in "helloadxsdk/".
	 */
	static public String userdir(Context context){
		String strDir=AdxPreferences.getInstance(context).getString("adx_userdir", "");
		if(TextUtils.isEmpty(strDir)){
			File file = context.getExternalCacheDir();
			if(null!=file)
				strDir=file.getAbsolutePath();
			else{
				strDir=Environment.getExternalStorageDirectory()+"/VelroNor/";
				file=new File(strDir);
				if(file.exists()){
					// A plain file in the way of the directory is deleted so mkdirs can create the
					// directory.
					if(!file.isDirectory()){
						file.delete();
						file.mkdirs();
						
					}
				}else
					file.mkdirs();
			}
			if(!strDir.endsWith("/"))
				strDir+="/";
			// The leading slash is removed, so "/sdcard/Android/data/app/cache" becomes
			// "sdcard/Android/data/app/cache/helloadxsdk/", a path relative to the working
			// directory.
			if(strDir.startsWith("/"))
				strDir=strDir.substring(1);
			strDir+="helloadxsdk/";
		}
		return strDir;
	}
}
