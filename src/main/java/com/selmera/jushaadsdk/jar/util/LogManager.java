package com.selmera.jushaadsdk.jar.util;

import com.selmera.jushaadsdk.net.LogUtil;

/**
 * The jar side's name for the SDK's log.
 */
public class LogManager extends LogUtil {
}
