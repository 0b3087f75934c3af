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
        String name = Build.MODEL;
        return  name;
    }
    /*
    Device model
     */
    public static String getMt(){
        String type = Build.MODEL;
        return type;
    }
    /*
    Device OS platform
     */
    public static int getOS(){
        //OS type
        int OC = Build.VERSION.SDK_INT;
        return OC;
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
        String wn = wifi.getSSID().replace("\"", "");
        return wn;
    }
    /*
   Package name
    */
    public static String getPackageName(Context context){
        String packageName = context.getPackageName();
        return packageName;
    }
    /*
       Application name
        */
    public static String getAppName(Context context){
        String appName = DeviceIdHelper.getAppName(context);
        return appName;
    }
    /*
       App version
        */
    public static String getAppVersion(Context context){
        String appVersion = DeviceIdHelper.getAppVersion(context);
        return appVersion;
    }
    /*
        Horizontal resolution
         */
    public static int getSw(){
        int sw = Constant.Devicefo.screenWidth;
        return sw;
    }

    /*
      Longitudinal resolution
       */
    public static int getSh(){
        int sh = Constant.Devicefo.screenHeight;
        return sh;
    }

    public static int getPov(){
        int pov = Constant.Devicefo.pov;
        return pov;
    }
    /*
        Total internal storage size
         */
    public static long getHSize(){

        long hSize = ClientInfoUtil.getTotalInternalMemorySize();
        return hSize;
    }
    /*
        Available internal storage size
         */
    public static long getHuse(){

        long hUse = ClientInfoUtil.getAvailableInternalMemorySize();
        return hUse;
    }
    /*
       Device unique identification
        */
    public static String getDeviceID(Context context){
        String deviceID = DeviceIdHelper.getDeviceId(context);

        return deviceID;
    }
    /*
      SDK version number
       */
    public static String getSDKVersion(Context context){
        String sv = VersionUtil.getVersionCode(context);
        return sv;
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
