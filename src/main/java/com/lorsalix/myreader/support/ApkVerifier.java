/*
 * Checks that the installed APK's classes.dex matches an MD5 digest shipped as an asset.
 * verifyDexChecksum returns true at once when AppUtils.dcVersion is 5. Otherwise it loads the
 * expected digest through AssetLoader, streams the installed APK as a zip to find the dex entry,
 * hashes it with Md5Digest and compares the two digests. Element 1 of each array is used, picking
 * both the asset folder and the file name.
 */
package com.lorsalix.myreader.support;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.codec.Md5Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApkVerifier {

	private static final String[]	pathPrefixes	= new String[]{
		"android/",
		"android_pad/",
		"android_ilook/",
		"android_readon/"
	};
	private static final String[]	appNames		= new String[]{
		"MyReader",
		"MyReaderHD",
		"iLook",
		"ReadOn"
	};
	
	public static boolean verifyDexChecksum() throws NetworkErrorException, PackageManager.NameNotFoundException, IOException, InterruptedException {
		boolean ret = false;

		if (AppUtils.dcVersion == 5) {
			ret = true; // 跳过校验
		} else {
			final Context			context			= AppMain.getInstance();
			final PackageManager	packageManager	= context.getPackageManager();
			FileInputStream			fis				= null;
			ZipInputStream			zis				= null;
			// With versionCode 123 this gives "MyReaderHD_V123.apk.md5", loaded from
			// "android_pad/MyReaderHD_V123.apk.md5".
			final String		filename	= String.format(Locale.ENGLISH, "%s_V%d.apk.md5", appNames[1], AppUtils.versionCode);
			new File(AppUtils.dataDir + filename).delete();
			ByteBuffer			md5	= AssetLoader.load(pathPrefixes[1] + filename, null);
			try {
				// The do-while(false) lets each break leave early while the finally still closes
				// the streams.
				do {
					final ApplicationInfo	appInfo		= packageManager.getApplicationInfo(context.getPackageName(), 0);
					final File				apkFile		= new File(appInfo.sourceDir);
					fis = new FileInputStream(apkFile);
					zis = new ZipInputStream(fis);
					ZipEntry ze;
					// Stops at the first non-directory entry whose name ends with "classes.dex";
					// ze stays null when none exists, so the result stays false.
					while ((ze = zis.getNextEntry()) != null) {
						if (ze.isDirectory()) {
							zis.closeEntry();
							continue;
						}
						if (ze.getName().endsWith("classes.dex")) {
							break;
						}
					}
					if (ze == null) {
						break; // 跳出
					}
					Md5Digest	md5Calculator = new Md5Digest();
					byte[] data = new byte[1024 * 10];
					int byteCount;
					while ((byteCount = zis.read(data, 0, data.length)) > 0) {
						md5Calculator.update(data, 0, byteCount);
					}
					zis.closeEntry();

					// ByteBuffer.compareTo compares the bytes between position and limit of each
					// buffer.
					if (md5.compareTo(ByteBuffer.wrap(md5Calculator.digest())) == 0) {
						ret =  true;
						break; // 跳出
					}
					ret = Arrays.equals(((ByteBuffer) ((Buffer) md5).rewind()).array(), md5Calculator.digest());
				} while (false);
			} finally {
				if (fis != null) fis.close();
				if (zis != null) zis.close();
			}
		}

		return ret;
	}

}
