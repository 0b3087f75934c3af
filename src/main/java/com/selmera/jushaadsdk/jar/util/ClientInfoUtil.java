package com.selmera.jushaadsdk.jar.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.selmera.jushaadsdk.jar.common.DeviceIdHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class ClientInfoUtil {

	protected static String udid;

	// 手机型号
	public static String getModel() {
		String string = Build.MODEL;
		LogManager.d("ClientInfo", "getModel：" + string);
		return string;
	}

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei;
		if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED) {
			szImei = "0";
		}else{
			szImei = tm.getDeviceId();
			LogManager.d("ClientInfo", "getDeviceId：" + szImei);
		}
		return szImei;
	}

    public static String getUDID(Context context) {
        if (udid == null) {
            synchronized (ClientInfoUtil.class) {
                if (udid == null) {
                    final String PREFS_FILE = "gank_device_id.xml";
                    final String PREFS_DEVICE_ID = "gank_device_id";
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);

                    if (id != null) {
                        udid = id;
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            if (!"9774d56d682e549c".equals(androidId)) {
                                udid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                            } else {
                                final String deviceId = DeviceIdHelper.getDeviceId(context);
                                udid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        prefs.edit().putString(PREFS_DEVICE_ID, udid).commit();
                    }
                }
            }
        }
        LogManager.d("ClientInfo", "getUDID() uid=" + udid);
        return udid;
    }

	// 获取安卓操作系统
	public static String getAndroidVersion() {
		String androidVersion = Build.VERSION.RELEASE.replaceAll("\\s*", "");
		return androidVersion;
	}

	// 获取安卓系统名和版本号值（即安卓ROM版本）
	public static String getSystemVersion() {
		String result = "";
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);

				String name = field.getName();
				if (name.equals("FINGERPRINT")) {
					String value = (String) field.get(null);
					result = value;
				}
			} catch (Exception ex) {
				LogManager.i("getSystemVersion", ex.toString());
			}
		}
		String systemVersion = result.replaceAll("\\s*","");
		return systemVersion;
	}

	// 获得IP地址
	public static String getIP(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = manager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String string = Formatter.formatIpAddress(ipAddress);
		LogManager.d("ClientInfo", "getIP：" + string);
		return string;
	}

	// 获取国家码
	public static String getCountryCode(Context context) {
		String countryCode = context.getResources().getConfiguration().locale.getCountry();
		LogManager.d("ClientInfo", "getCountryCode：" + countryCode);
		return countryCode;
	}

	public static String getAppVersion(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogManager.e("ClientInfo", "getAppVersion():" + e.toString());
			e.printStackTrace();
		}
		LogManager.d("ClientInfo", "getAppVersion：" + versionName);
		return versionName;
	}

	public static long getTotalInternalMemorySize() { // 获取内部存储器（ROM）总大小。单位为byte，除以1024得kb，再除以1024得M
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getPath());
		long total = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) { // api18（安卓4.3引入getBlockSizeLong(), getBlockCountLong()）
			long size = statFs.getBlockSizeLong(); // 一个块的大小。单位为byte
			long count = statFs.getBlockCountLong(); // 块的总数
			total = count * size;
		}
		return total;
	}
	
	public static long getAvailableInternalMemorySize() { // 获取内部存储器（ROM）可用大小。单位为byte
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getPath());
		long total = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long size = statFs.getBlockSizeLong(); // 一个块的大小。单位为byte
			long count = statFs.getAvailableBlocksLong(); // 可用块的数量
			total = count * size;
		}
		return total;
	}

	// 判断当前app是否处于前台
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager =(ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
