/*
 * Collects device facts for the app: screen size in pixels, OS and model strings, CPU name, core
 * count and maximum frequency, and external storage sizes. loadDisplayMetrics fills static fields,
 * so getShortSide and getLongSide return 0 until some instance has called it. The CPU lookups read
 * /proc or /sys only while AppSettings holds no value for their key. They store what they find, so
 * later calls return the cached value.
 */
package com.lorsalix.myreader.support;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceInfo {

	private static int shortSide;
	private static int longSide;

	/**
	 * Orders the sides by length, so a 1080x1920 screen gives 1080 and 1920 in either orientation.
	 */
	public void loadDisplayMetrics() {
		DisplayMetrics metrics = AppMain.getInstance().getResources().getDisplayMetrics();
		shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public void reset() {

	}

	public static int getShortSide() {
		return shortSide;
	}

	public static int getLongSide() {
		return longSide;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Returns {name, version}; both stay null when neither the cache nor a "Hardware" line
	 * supplies them, and nothing is cached then.
	 */
	public static String[] getCpuManufacturer() {
		String[] cpuManufacturer = new String[2];

		String manufacturerName = AppSettings.getInstance().getString("CpuManufacturerName", "");
		String manufacturerVersion = AppSettings.getInstance().getString("CpuManufacturerVersion", "");
		if (!TextUtils.isEmpty(manufacturerName)) {
			cpuManufacturer[0] = manufacturerName;
			cpuManufacturer[1] = manufacturerVersion;
		} else {
			String subStr;
			int st;
			int ed;
			FileReader fr = null;
			BufferedReader br = null;
			String userUtilStr = "/proc/cpuinfo";
			try {
				fr = new FileReader(userUtilStr);
				br = new BufferedReader(fr);
				while ((subStr = br.readLine()) != null) {
					// Only the first line starting with "Hardware" is parsed, and the substrings
					// are not trimmed.
					if (subStr.startsWith("Hardware")) {
						st = subStr.indexOf(":");
						int msm8226st = subStr.indexOf("MSM");
						ed = subStr.indexOf("(");
						// For "Hardware : Vendor X1 (rev2)", which has no "MSM", the name is "
						// Vendor X1 " and the version "(rev2)". For "Hardware : Vendor MSM8226"
						// the name runs up to and including "MSM" and the version is "8226", cut
						// before "(" only when one follows.
						if (msm8226st < 0) {
							if (ed > 0) {
								cpuManufacturer[0] = subStr.substring(st + 1, ed);
								cpuManufacturer[1] = subStr.substring(ed);
							} else {
								cpuManufacturer[0] = subStr.substring(st + 1);
								cpuManufacturer[1] = "";
							}
						} else {
							cpuManufacturer[0] = subStr.substring(st + 1, msm8226st + 3);
							if (msm8226st < ed) {
								cpuManufacturer[1] = subStr.substring(msm8226st + 3, ed);
							} else {
								cpuManufacturer[1] = subStr.substring(msm8226st + 3);
							}
						}
						AppSettings.getInstance().setString("CpuManufacturerName", cpuManufacturer[0]);
						AppSettings.getInstance().setString("CpuManufacturerVersion", cpuManufacturer[1]);
						break;
					}
				}
			} catch (IOException localIOException1) {
				Log.e("MyReader.Exception", "DeviceInfoHelper::getCpuManufacturer()");
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
				}
			}
		}
		return cpuManufacturer;
	}

	/**
	 * A stored 0 means not yet measured, so the directory is scanned again on each call until a
	 * non-zero count is cached.
	 */
	public static int getCpuCoreCount() {
		int cpuCoresNum = AppSettings.getInstance().getInt("CpuCoresNum", 0);
		if (cpuCoresNum == 0) {
			try {
				File dir = new File("/sys/devices/system/cpu/");
				// Filter to only list the devices we care about
				if (dir.exists() && dir.isDirectory()) {
					class CpuDirFilter implements FileFilter {
						public boolean accept(File pathname) {
							// Matches only "cpu" plus one digit, so cpu0 to cpu9 are counted and
							// names such as cpufreq or cpu10 are not.
							if (Pattern.matches("cpu[0-9]", pathname.getName())) {
								//Check is to take into account devices like cpu1, cpu2 and so on
								return true;
							}
							return false;
						}
					}
					// listFiles returns null when the directory cannot be listed; reading length
					// then throws into the catch, which returns 1.
					File[] files = dir.listFiles(new CpuDirFilter());
					AppSettings.getInstance().setInt("CpuCoresNum", files.length);
					cpuCoresNum = files.length;
				} else {
					// This fallback of 1 is returned but not stored.
					cpuCoresNum = 1;
				}
			} catch (Exception e) {
				Log.e("MyReader.Exception", "DeviceInfoHelper::getCpuCoresNum()");
				cpuCoresNum = 1;
			}
		}
		return cpuCoresNum;
	}

	public static int getMaxCpuFreq() {
		int maxCpuFreq = AppSettings.getInstance().getInt("MaxCpuFreq", 0);
		if (maxCpuFreq == 0) {
			String fileMaxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
			String maxFreq = "";
			Process process = null;
			try {
				ProcessBuilder cmd;
				// Reads the file through a cat child process, collecting its output as text in
				// 24-byte chunks.
				String[] args = {"/system/bin/cat", fileMaxFreqPath};
				cmd = new ProcessBuilder(args);

				process = cmd.start();
				InputStream in = process.getInputStream();
				byte[] re = new byte[24];
				while (in.read(re) != -1) {
					maxFreq = maxFreq + new String(re);
				}
				in.close();

				try {
					// Surrounding whitespace such as a trailing newline is trimmed before parsing;
					// a parse failure stores 0, so the next call reads again.
					maxCpuFreq = Integer.parseInt(maxFreq.trim());
				} catch (Exception ex) {
					ex.printStackTrace();
					maxCpuFreq = 0;
				}

				AppSettings.getInstance().setInt("MaxCpuFreq", maxCpuFreq);

			} catch (IOException ex) {
				Log.e("MyReader.Exception", "DeviceInfoHelper::getMaxCpuFreq()");
			} finally {
				// Ends the process and closes its streams, also when a read failed.
				if (process != null)
					process.destroy();
			}
			// The default is applied after the store, so it is returned but never cached.
			if (maxCpuFreq == 0) {
				maxCpuFreq = 2048000;
			}
		}
		return maxCpuFreq;
	}

	@SuppressWarnings("deprecation")
	public static long[] getStorageStats() {
		long[] stats = new long[2];
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalDir = Environment.getExternalStorageDirectory();
			StatFs externalStatFs = new StatFs(externalDir.getPath());

			long blockSize;
			long blockCount;
			long availableBlocks;
			// API 18 and later use the long getters; older levels use the int ones, widened to
			// long.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = externalStatFs.getBlockSizeLong();
				blockCount = externalStatFs.getBlockCountLong();
				availableBlocks = externalStatFs.getAvailableBlocksLong();
			} else {
				blockSize = externalStatFs.getBlockSize();
				blockCount = externalStatFs.getBlockCount();
				availableBlocks = externalStatFs.getAvailableBlocks();
			}
			// Multiplication is done in long, so 4096-byte blocks times 1,000,000 blocks gives
			// 4,096,000,000 without overflow.
			stats[0] = blockCount * blockSize;
			stats[1] = availableBlocks * blockSize;
		}
		return stats;
	}

	/**
	 * Rounds the number from AppUtils.formatSizeValue up to a whole value and appends
	 * AppUtils.sizeUnit, so a value formatted as 1.2 prints as 2 followed by the unit.
	 */
	public static String formatSize(long value) {
		String formatStr = AppUtils.formatSizeValue(value, false);
		float floatValue = Float.parseFloat(formatStr);
		int intValue = (int) Math.ceil(floatValue);

		return String.format(Locale.ENGLISH,"%1$d%2$s", intValue, AppUtils.sizeUnit(value));
	}
}
