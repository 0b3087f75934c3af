package com.selmera.jushaadsdk.inter;

import com.selmera.jushaadsdk.net.HttpCallBack;

/**
 * Result of SDKHelp.init: the update check's reply, success with its Data (SDKNewJarUrl and
 * SDKNewJarVersion, read by JarVersion) or fail with the server's Status and Info.
 */
public interface InitCallBack extends HttpCallBack {
}
