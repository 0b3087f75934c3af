/*
 * Records crashes to the log and to text files. Constructing a CrashHandler stores the start time,
 * keeps the previous default handler and installs itself. On an uncaught exception it logs an
 * event, calls recordException, passes the exception to the previous handler and calls
 * ApiHelper.exitProcess. recordException turns the stack trace into text, logs it and hands it to
 * saveReport, which writes through writeDumpFile into CrashDump/ or NativeCrashDump/ under
 * AppUtils.dataDir. startTimeMillis is static, so the run time in every dump counts from the most
 * recent construction.
 */
package com.lorsalix.myreader.support;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 *
 * 用于处理Java程序未捕获异常的工具类
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 开始运行的时间，用来计算崩溃时的运行时间
	private static long startTimeMillis;

	// 版本号
	private static int buildVersion = AppUtils.versionCode;

	private static boolean debugMode = AppUtils.debugMode;
	private static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	private static final String crashDumpDir = AppUtils.dataDir + "CrashDump/";
	private static final String nativeCrashDumpDir = AppUtils.dataDir + "NativeCrashDump/";

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler previousHandler = null;

	/**
	 * Until a CrashHandler is constructed, startTimeMillis is 0 and the run time in dumps counts
	 * from the epoch.
	 */
	public CrashHandler() {
		startTimeMillis = System.currentTimeMillis();
		// 获取系统默认的UncaughtException处理器
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static void init() {
	}

	private static void writeDumpFile(String pathFilename, String message) {
		try {
			// Converts line feeds so the message matches the CRLF header lines.
			message = message.replaceAll("\n", "\r\n");
			// Whole seconds since start, split into hours, minutes and seconds; 3725 seconds gives
			// 1, 2 and 5, printed as 01:02:05 followed by the millisecond remainder.
			long runtime = (System.currentTimeMillis() - CrashHandler.startTimeMillis) / 1000;
			long runsec = runtime % 60;
			long runmin = runtime / 60 % 60;
			long runhor = runtime / 3600;
			// Mode "rw" writes from offset 0 without truncating an existing file, which is why
			// saveReport deletes last.txt before rewriting it.
			RandomAccessFile randomAccessFile = new RandomAccessFile(pathFilename, "rw");
			// 写入UTF-8 BOM，即0xEFBBBF
			randomAccessFile.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
			randomAccessFile.write(String.format(Locale.ENGLISH, "BASE_INFO" + (AppUtils.isBetaTest ? "(BetaTestVer)" : "") + "\r\n" +
							"\tAndroid:%s(model:%s)(API lv:%d)\r\n" +
							"\tLauncherName:%s\r\n" +
							"\tDeviceID:%s\r\n" +
							"\tVer:%d (DC:%d, RC:%d)\r\n" +
							"\tRunTime:%s\r\n" +
							"\tTime:%s\r\n\r\n%s",
					Build.VERSION.RELEASE, Build.MODEL, Build.VERSION.SDK_INT,
					AppUtils.getLauncherName(AppMain.getInstance()),
					AppMain.getInstance().getUser() == null ? "null" : AppMain.getInstance().getUser().toString(),
					AppUtils.versionCode, AppUtils.dcVersion, AppUtils.rcVersion,
					ApiHelper.getRunTime(),
					String.format("%02d:%02d:%02d.%03d",
							runhor, runmin, runsec, (System.currentTimeMillis() - CrashHandler.startTimeMillis) % 1000),
					message).getBytes("UTF-8"));
			randomAccessFile.close();
		} catch (Exception e) {
			// Any exception while building or writing the dump is only logged, so a failed dump
			// never throws out of the crash path.
			Log.e("CrashHandlerException", "Can't write crash dump file");
		}
	}

	/**
	 * 获取运行时错误并写入日志
	 *
	 * @param ex 异常
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	public static boolean recordException(Throwable ex) {
		// A null throwable returns false and writes nothing.
		if (ex == null)
			return false;

		ByteArrayOutputStream byteArrayOutputStream = null;
		PrintStream printStream = null;

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			printStream = new PrintStream(byteArrayOutputStream);
			ex.printStackTrace(printStream);
			// Decodes the captured trace with the platform default charset.
			String result = new String(byteArrayOutputStream.toByteArray());

			// For this one missing-class error a per-minute counter is kept in AppSettings as
			// "year;month;day;hour;minute;count"; an empty setting starts from all zeros.
			if (result.contains("Didn't find class \"com.iflytek.voiceads.request.IFLYBrowser\"")) {
				AppSettings appSettings = AppSettings.getInstance();
				String iflyCMPInfoStr = appSettings.getString("Logic.ClassNotFoundEx.IFlyTek.Info", "");
				int year = 0;
				int month = 0;
				int day = 0;
				int hour = 0;
				int minute = 0;
				int count = 0;

				if (!TextUtils.isEmpty(iflyCMPInfoStr)) {
					String[] iflyCMPInfo = iflyCMPInfoStr.split(";");
					year = Integer.parseInt(iflyCMPInfo[0]);
					month = Integer.parseInt(iflyCMPInfo[1]);
					day = Integer.parseInt(iflyCMPInfo[2]);
					hour = Integer.parseInt(iflyCMPInfo[3]);
					minute = Integer.parseInt(iflyCMPInfo[4]);
					count = Integer.parseInt(iflyCMPInfo[5]);
				}

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(System.currentTimeMillis()));

				int nowYear = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based and is stored in that form, so the comparison with
				// the stored month stays consistent.
				int nowMonth = calendar.get(Calendar.MONTH);
				int nowDay = calendar.get(Calendar.DATE);
				int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
				int nowMinute = calendar.get(Calendar.MINUTE);

				// 同一分钟内再次出现时累加计数
				if (year == nowYear &&
						month == nowMonth &&
						day == nowDay &&
						hour == nowHour &&
						minute == nowMinute) {
					++count;
				}

				// The current minute is always written back; count rises only when the stored
				// minute equals now, and otherwise carries over unchanged.
				appSettings.setString("Logic.ClassNotFoundEx.IFlyTek.Info",
						String.format("%d;%d;%d;%d;%d;%d",
								nowYear,
								nowMonth,
								nowDay,
								nowHour,
								nowMinute,
								count));
			}

			Log.e("CrashHandler", result);
			saveReport(result, false);
		} finally {
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (Exception ignored) {
				}
			}
			if (printStream != null) {
				try {
					printStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		if (AppUtils.dcVersion != 0) {
			CrashHandler.init();
		}

		// Returns true for any non-null throwable, whether or not the dump files could be written.
		return true;
	}

	@Override
	public void uncaughtException(Thread thread,
								  Throwable ex) {
		// The event and the dump are recorded first, before control passes to the previous handler
		// and then to ApiHelper.exitProcess(1).
		EventTracker.getInstance().logEvent("App.Crash");
		recordException(ex);
		previousHandler.uncaughtException(thread, ex);
		ApiHelper.exitProcess(1);
	}

	/**
	 * For a non-beta build 123 the unique file is crashDumpDir + "v123_<random UUID>.txt", or
	 * nativeCrashDumpDir + "v123_native_<random UUID>.txt" for native reports; beta builds use the
	 * "tv" prefix.
	 */
	public static void saveReport(String str, boolean isNative) {
		File parent;
		String filePath;
		String filePathLast;
		if (isNative) {
			parent = new File(nativeCrashDumpDir);
			filePath = String.format(Locale.ENGLISH, "%s%s%d_native_%s.txt",
					nativeCrashDumpDir, (AppUtils.isBetaTest ? "tv" : "v"), buildVersion, UUID.randomUUID().toString());
			filePathLast = nativeCrashDumpDir + "last.txt";
		} else {
			parent = new File(crashDumpDir);
			filePath = String.format(Locale.ENGLISH, "%s%s%d_%s.txt",
					crashDumpDir, (AppUtils.isBetaTest ? "tv" : "v"), buildVersion, UUID.randomUUID().toString());
			filePathLast = crashDumpDir + "last.txt";
		}

		// If the directory is missing and cannot be created, no file is written at all.
		if (!parent.exists() && !parent.mkdirs()) {
			// 创建目录失败
			return;
		}

		// The uniquely named copy is kept only when reporting is enabled or in beta builds, while
		// last.txt is always rewritten with the latest report.
		if (AppUtils.enableReport || AppUtils.isBetaTest) {
			writeDumpFile(filePath, str);
		}
		final File fileLast = new File(filePathLast);
		// Deleted first because writeDumpFile opens in "rw" mode, which would otherwise leave the
		// tail of a longer earlier report.
		if (fileLast.exists()) {
			fileLast.delete();
		}
		writeDumpFile(filePathLast, str);
	}
}
