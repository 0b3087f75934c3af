package com.braretro.wxsdk.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class DeviceIdProvider {
    private static DeviceIdProvider instance;
    private String deviceId;
    private String secondDeviceId;

	public String getDeviceId() {
		return deviceId;
	}

	public String getSecondDeviceId() {
		return secondDeviceId;
	}

    private DeviceIdProvider() {
    }

    /**
     * The ids are read once on the first call and cached for the life of the process; later
     * contexts are ignored.
     */
    public static DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
        	// Without a context there is nothing to read yet: an empty provider, not kept.
        	if (context == null)
        		return new DeviceIdProvider();
        	instance = new DeviceIdProvider();
    		
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            instance.deviceId = tm.getDeviceId();
            instance.secondDeviceId = null;
    		
            // Each field changes only when its own call succeeds. A failure on slot one keeps the
            // earlier value, and secondDeviceId then stays null.
            try {
            	instance.deviceId = invokeDeviceIdMethod(context, "getDeviceIdGemini", 0);
            	instance.secondDeviceId = invokeDeviceIdMethod(context, "getDeviceIdGemini", 1);
        	} catch (DeviceIdException ex) {
        		try {
        			instance.deviceId = invokeDeviceIdMethod(context, "getDeviceId", 0);
        			instance.secondDeviceId = invokeDeviceIdMethod(context, "getDeviceId", 1);
				} catch (DeviceIdException e) {
					// 设备IMEI获取失败
				}
        	}
        }
        return instance;
    }
    
    // Calls a per-slot TelephonyManager method by reflection
    private static String invokeDeviceIdMethod(Context context, 
    		String methodName, int index) throws DeviceIdException {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	Object retObj = null;
    	try {
			// Looks the method up on the runtime class, so a public per-slot method added by a
			// subclass is found. Any reflection failure becomes a DeviceIdException carrying the
			// method name.
			retObj = Class.forName(tm.getClass().getName())
				.getMethod(methodName, int.class).invoke(tm, index);
		} catch (Exception ex) {
			throw new DeviceIdException(methodName);
		}
    	return retObj == null ? null : retObj.toString();
    }
    
    // Reads a per-slot SIM state by reflection
    private static boolean isSimReady(Context context, 
    		String methodName, int index) throws DeviceIdException {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	Object retObj = null;
    	try {
			retObj = Class.forName(tm.getClass().getName())
				.getMethod(methodName, int.class).invoke(tm, index);
	    	// True only when the result parses to SIM_STATE_READY. Null gives false; a non-numeric
	    	// result throws.
	    	return retObj == null ? false : Integer.parseInt(retObj.toString()) == TelephonyManager.SIM_STATE_READY;
		} catch (Exception ex) {
			throw new DeviceIdException(methodName);
		}
    }
    
    private static class DeviceIdException extends Exception {
    	private static final long serialVersionUID = -996812356902545308L;
    	public DeviceIdException(String msg) {
			super(msg);
		}
    }
}
