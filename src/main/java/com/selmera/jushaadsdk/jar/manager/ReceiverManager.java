/*
 * Handles two broadcasts passed in by a receiver. A package-install intent has its data string
 * reduced to a bare package name, which is kept in a static field. A battery-change intent has its
 * level copied into the shared Constant.Devicefo.batteryLevel for other code to read.
 */
package com.selmera.jushaadsdk.jar.manager;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.selmera.jushaadsdk.jar.util.Constant;
import com.selmera.jushaadsdk.jar.util.LogManager;

/**
 * 应用安装及电量变化的广播处理类
 */
public class ReceiverManager{

	/**
	 * Last installed package name; it is static, so each install broadcast overwrites the previous
	 * one.
	 */
	static String packageName;
	   /**
	    * 去掉数据串中的"package:"前缀，得到包名
	    * */

	    private static String stripPackagePrefix(String packagename) {
	        int index = packagename.indexOf("package:");
	        if (index != -1) {
	            // Cuts the prefix's length from the start, so "package:com.example.app" becomes
	            // "com.example.app".
	            packagename = packagename.substring("package:".length());
	        }
	        return packagename;
	    }
	    /**
	     * 处理应用安装广播并获取电量
	     * */
	public static void onReceiver(Context context, Intent intent) {
		
		String action = intent.getAction();

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {// 安装

            packageName = intent.getDataString();
            packageName = stripPackagePrefix(packageName);
        }
        
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        	
        	// -1 is stored when the intent carries no level extra.
        	Constant.Devicefo.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        	LogManager.i("zhazha", "Constant.Devicefo.BatteryLevel = " + Constant.Devicefo.batteryLevel);
		} 
	}
}
