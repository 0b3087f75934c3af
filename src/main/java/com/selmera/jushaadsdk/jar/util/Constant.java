package com.selmera.jushaadsdk.jar.util;

public class Constant {
	public static class AppInfo {
		public static String appId = "";
		public static String appName = "";
		public static String appChannel = "";
		public static String appKey = "";
	}
	
	public static class Devicefo {
		public static String deviceName = ""; // 设备类型
		public static String deviceModel = ""; // 设备型号
		public static String deviceNetwork = ""; // 联网方式
		public static String deviceWifiName = ""; // WiFi名称
		public static String sdkVersion = "1.1.0";
		public static String deviceId = ""; // 设备唯一值
		public static int screenWidth ;		//屏幕宽
		public static int screenHeight ;		//屏幕高
		public static int screenDensity ;		//屏幕像素密度
		public static int batteryLevel ;
	}
	
	public static class FlowAdInfo {
		public static String textColor = "" ; // 文字颜色
		public static int imageGravity = 0; // 图片对齐方式
		public static int imageHeight = 0; // 图片高度(dp)
		public static int marginBottom = 0; // 下边距
		public static int marginRight = 0; 	// 右边距
		public static int marginTop = 0;  // 上边距
		public static int marginLeft = 0;  // 左边距
		public static int textSize = 0;  // 文字大小(sp)
		public static int rowHeight = 0;
	}

	public static class ClsName {
		public static Class<?> firstClass;
		public static Class<?> secondClass;
	}

	public static class URL {
		public static String fullSpotUrl = "https://appsdk.example/android/1_0_4/InitFullSpot.php";    //全屏广告接口地址
		public static String infoFlowUrl = "https://appsdk.example/android/1_0_4/InitInfoFlow.php";    //信息流广告接口地址
		public static String qualityUrl = "https://appsdk.example/android/1_0_4/QualityControl.php";    //质量报告接口地址
		public static String packagesUrl = "https://appsdk.example/android/1_0_4/PostPackages.php";    //应用列表接口地址
	}
	
	public static class Flag {
		
	}
	
	public static class Action {

	}
}
