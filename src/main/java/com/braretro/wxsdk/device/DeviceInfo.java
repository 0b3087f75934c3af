package com.braretro.wxsdk.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {
    /**
     * A null context returns null instead of a string.
     */
    public static String getUniqueId(Context context) {
    	if(context == null){
    		return null;
    	}
        DeviceIdBuilder builder = new DeviceIdBuilder(
                context);
        UniqueId uniqueId = builder.build();
        return uniqueId.toString();
    }
    
    /**
     * Prefers a 15-character id from slot one, then slot two, and otherwise falls back to the
     * platform call, whose result may be null or of any length.
     */
    public static String getImei(Context context){
    	String imei = null;
    	DeviceIdProvider provider = DeviceIdProvider.getInstance(context);
    	String imeiOne = provider.getDeviceId();
    	String imeiTwo = provider.getSecondDeviceId();
    	if(imeiOne != null && imeiOne.length() == 15) {
    		imei = imeiOne;
    	} else if(imeiTwo != null && imeiTwo.length() == 15) {
    		imei = imeiTwo;
    	} else if (context == null) {
    		imei = "";
    	}else{
    		imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    	}
		return imei;
    }
    
    public static String getImsi(Context context){
    	if(context == null){
    		return null;
    	}
    	return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }
    
    /**
     * Any failure, including a null context, yields "", but the settings lookup itself may still
     * return null.
     */
    public static String getAndroidId(Context context){
    	String androidId = "";
    	try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {  			
		}
    	return androidId;
    }
    
    public static String getWifiMacAddress(Context context){
    	WifiInfo info = null;
    	String macAddress = "";
    	try {
    		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    		info = wifiManager.getConnectionInfo();
    		macAddress = info.getMacAddress();
			if(macAddress == null){
				macAddress = "";
			}
		} catch (Exception e) {	
		}
		return macAddress;
    }
    
    /**
     * Wifi becomes "wifi". Any other network type is reported like no network at all.
     */
    public static String getNetworkType(Context context){
    	String netType = "nono_connect";
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connManager.getActiveNetworkInfo();
    	if (info != null) {
    		int type = info.getType();
			if(type ==  ConnectivityManager.TYPE_WIFI){//1
				netType = "wifi";
			}
			else if (type ==  ConnectivityManager.TYPE_MOBILE) {//0
				int subtype = info.getSubtype();
				TelephonyManager telephonyManager=((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
				// Roaming changes no generation.
				if(subtype == TelephonyManager.NETWORK_TYPE_LTE){//4G
					netType = "4G";
				}else if(subtype==TelephonyManager.NETWORK_TYPE_UMTS
						|| subtype==TelephonyManager.NETWORK_TYPE_HSDPA
						|| subtype==TelephonyManager.NETWORK_TYPE_HSUPA
						|| subtype==TelephonyManager.NETWORK_TYPE_HSPA
						|| subtype==TelephonyManager.NETWORK_TYPE_HSPAP
						|| subtype==TelephonyManager.NETWORK_TYPE_EVDO_0
						|| subtype==TelephonyManager.NETWORK_TYPE_EVDO_A
						|| subtype==TelephonyManager.NETWORK_TYPE_EVDO_B
						|| subtype==TelephonyManager.NETWORK_TYPE_EHRPD){//3G
					netType = "3G";
				}else if(subtype==TelephonyManager.NETWORK_TYPE_GPRS
						|| subtype==TelephonyManager.NETWORK_TYPE_EDGE
						|| (subtype==TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming())){//2G
					netType = "2G";
				}else{
					netType = "2G";
				}
			}
			else {
				netType = "nono_connect";
			}
    	}
		return netType;
    }

    
    public static String getOperatorCode(Context context){
    	TelephonyManager tm=((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    	// "0" is returned when the operator is null or not one of the codes below. Two codes share
    	// "1".
    	String operatorCode = "0";
		String operator = tm.getSimOperator();	
		if (operator != null) {
			if (operator.equals("46000") || operator.equals("46002")) {
				operatorCode = "1";
			} else if (operator.equals("46003")) {
				operatorCode = "2";
			} else if (operator.equals("46001")) {
				operatorCode = "3";
			}
		}
		return operatorCode;
    }	    
    
    /**
     * Values follow the current orientation, so width and height swap when the screen rotates.
     */
    public static int[] getScreenSize(Context context){
    	DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		return new int[]{width, height};
    }
    
    /**
     * Bytes become uppercase two-digit hex joined by colons, e.g. {0x0A, 0xFF} gives "0A:FF". Only
     * an interface named "wlan0" is returned; others are just logged. Returns null if there is
     * none.
     */
    public static String getLocalMacAddress() throws SocketException {
    	String mac = null;
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {  			
			NetworkInterface nif = interfaces.nextElement();
    		byte[] address = nif.getHardwareAddress();  
	        if (address == null || address.length == 0) {  
	            continue;
	        }
	        StringBuilder buf = new StringBuilder();
	        for (byte b : address) {
	            buf.append(String.format("%02X:", b));
	        }
	        if (buf.length() > 0) {
	            buf.deleteCharAt(buf.length() - 1);
	        }
	        String tmp = buf.toString();
	        Log.d("TEST_BUG", "interfaceName="+nif.getName()+", mac="+tmp);
	        if(nif.getName().equals("wlan0")){
	        	Log.d("TEST_BUG", " interfaceName ="+nif.getName()+", mac="+tmp);
	        	mac = tmp;
	        }
    	}
		return mac;
	}  
    
    /**
     * Returns "1.0" if the lookup throws; a null versionName is passed through.
     */
    public static String getVersionName(Context context){
    	String versionName = "1.0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			versionName = "1.0";
			e.printStackTrace();
		}
    	return versionName;
    }
}
