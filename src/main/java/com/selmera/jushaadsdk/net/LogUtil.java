package com.selmera.jushaadsdk.net;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 完成代码日志记录
 */
public class LogUtil {
	/**
	 * Off by default, so every method here prints nothing until this is set to true.
	 */
	public static boolean debug = false;

	/**
	 * 异常输出出来
	 * @param e
	 */
	public static void printException(Throwable e) {
		// The stack trace string is built even when debug is off. Only the output is gated.
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		e.printStackTrace(writer);
		String str = stringWriter.toString();
		// Always logged under the tag "warning", whatever the caller.
		if (LogUtil.debug)
			Log.w("warning", str);
	}
	/**
	 * logCatError
	 * @param callerClassName 调用 类的名字
	 * @param errorStr  错误异常
	 */
	public static void e(String callerClassName, String errorStr) {
		if (LogUtil.debug)
			Log.e(callerClassName, errorStr);
	}

	/**
	 * logCatError
	 * @param callerClassName 调用类名字
	 * @param errorStr 错误字符串
	 * @param es 错误
	 */
	public static void e(String callerClassName, String errorStr, Throwable es) {
		if (LogUtil.debug)
			Log.e(callerClassName, errorStr, es);

	}

	/**
	 * 输出logCatInfo
	 * @param callerClassName
	 * @param infoStr
	 */
	public static void i(String callerClassName, String infoStr) {
		if (LogUtil.debug)
			Log.i(callerClassName, infoStr);

	}

	/**
	 * Info level with a throwable. The parameter name errorStr does not change the level.
	 */
	public static void i(String callerClassName, String errorStr, Throwable es) {
		if (LogUtil.debug)
			Log.i(callerClassName, errorStr, es);
	}

	/**
	 * logCatDebug
	 * @param callerClassName
	 * @param string
	 */
	public static void d(String callerClassName, String string) {
		if (LogUtil.debug)
			Log.d(callerClassName, string);
	}

	/**
	 * logCatDebug
	 * @param callerClassName
	 * @param string
	 * @param es
	 */
	public static void d(String callerClassName, String string, Throwable es) {
		if (LogUtil.debug)
			Log.d(callerClassName, string, es);
	}

	/**
	 * logCatWarn
	 * @param callerClassName
	 * @param string
	 */
	public static void w(String callerClassName, String string) {
		if (LogUtil.debug)
			Log.w(callerClassName, string);
	}

	/**
	 * logCatWarn
	 * @param callerClassName
	 * @param string
	 * @param es
	 */
	public static void w(String callerClassName, String string, Throwable es) {
		if (LogUtil.debug)
			Log.w(callerClassName, string, es);
	}
}
