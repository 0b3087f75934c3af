package com.selmera.jushaadsdk.jar.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.selmera.jushaadsdk.jar.common.DeviceIdHelper;
import com.selmera.jushaadsdk.jar.net.ApiJarModel;
import com.selmera.jushaadsdk.sdk.util.VersionUtil;

import java.util.Timer;
import java.util.TimerTask;

public class QualityControlUtil {

    public static float cpuRate;

    public static float usedMemoryRate;
    public static float totalMemoryRate;

    /*
   Device type
    */
    public static String getDeviceName(){
        return Build.MODEL;
    }
    /*
    Device model
     */
    public static String getMt(){
        return Build.MODEL;
    }
    /*
    Device OS platform
     */
    public static int getOS(){
        return Build.VERSION.SDK_INT;
    }
    /*
    Network connection mode
     */
    public static String getNt(Context context){
        //network connection method
        String nt = "";
        if (DeviceIdHelper.getNetworkType(context).equals("wifi")){
            nt = "WIFI";
        }else{
            nt = "GPRS";
        }
        return nt;
    }
        /*
    WIFI name
     */
    public static String getWN(Context context){
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wifiMgr.getConnectionInfo();
        return wifi.getSSID().replace("\"", "");
    }
    /*
   Package name
    */
    public static String getPackageName(Context context){
        return context.getPackageName();
    }
    /*
       Application name
        */
    public static String getAppName(Context context){
        return DeviceIdHelper.getAppName(context);
    }
    /*
       App version
        */
    public static String getAppVersion(Context context){
        return DeviceIdHelper.getAppVersion(context);
    }
    /*
        Horizontal resolution
         */
    public static int getSw(){
        return Constant.Devicefo.screenWidth;
    }

    /*
      Longitudinal resolution
       */
    public static int getSh(){
        return Constant.Devicefo.screenHeight;
    }

    /*
    Battery level
     */
    public static int getPov(){
        return Constant.Devicefo.batteryLevel;
    }
    /*
        Total internal storage size
         */
    public static long getHSize(){
        return ClientInfoUtil.getTotalInternalMemorySize();
    }
    /*
        Available internal storage size
         */
    public static long getHuse(){
        return ClientInfoUtil.getAvailableInternalMemorySize();
    }
    /*
       Device unique identification
        */
    public static String getDeviceID(Context context){
        return DeviceIdHelper.getDeviceId(context);
    }
    /*
      SDK version number
       */
    public static String getSDKVersion(Context context){
        return VersionUtil.getVersionCode(context);
    }

    public static void startPostPackages(Context context){
        ApiJarModel.postPackages(context);
    }
/*
 * Quality_Control_Parameters
 */
    public static void startQuality(final int index, final Context context, final String appName, final String appVersion, final Timer timer){
        final int[] times = new int[]{2,5,10};
        final Handler mHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ApiJarModel.qualityControl(context, times[index]+"", appName, appVersion);
                if(index < times.length-1){
                    startQuality(index+1, context, appName, appVersion, timer);
                }
            }
        };
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(-1);
            }
        };
        if(index > 0){
            timer.schedule(task, (times[index]-times[index-1])*1000);
        } else {
            timer.schedule(task, times[index]*1000);
        }
    }
}
