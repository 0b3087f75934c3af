package com.selmera.jushaadsdk.sdk.util;

/**
 * The shell's version, as the host hands it to SDKHelp.init.
 */
public class SharedpreferencesUtil {
    public static String sdkShellVer = "";
}
