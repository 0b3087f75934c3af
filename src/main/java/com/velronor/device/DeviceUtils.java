/*
 * Static helpers for the SDK's device-side work: copying bundled assets to files and comparing
 * them, reading and writing whole files, MD5 and hex, colour channel rotation, IP formatting and
 * the Wi-Fi MAC. Failures come back as false, null, an empty string or an error log line rather
 * than as exceptions, except from md5, which declares NoSuchAlgorithmException.
 */
package com.velronor.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Files, assets, bytes and colours for the SDK.
 */
public class DeviceUtils {
    /** Copies the asset to destPath; with failIfExists an existing file is kept. False when it fails. */
    public static boolean copyAssetToFile(Context context, String destPath, String assetName, boolean failIfExists) {
        File dest = new File(destPath);
        // With failIfExists false, an existing file is overwritten, because FileOutputStream
        // truncates it on open.
        if (failIfExists && dest.exists())
            return false;
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            out.write(readAll(in));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the file holds the asset's bytes; false when either is missing. */
    public static boolean isFileSameAsAsset(Context context, String filePath, String assetName) {
        byte[] file = readFileBytes(filePath);
        if (file == null)
            return false;
        try (InputStream in = context.getAssets().open(assetName)) {
            // Both sides are read fully into memory and compared byte for byte, so a file of the
            // same length with different content still gives false.
            return Arrays.equals(file, readAll(in));
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Loops until read returns -1 at the end of the stream, copying only the n bytes that each
        // read filled.
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static boolean isStringEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** RGBA to ARGB. */
    public static int rotateRight8(int color) {
        // Example: 0x11223344 as R 11, G 22, B 33, A 44 becomes 0x44112233, with alpha moved to
        // the top byte.
        return Integer.rotateRight(color, 8);
    }

    /** ARGB to RGBA. */
    public static int rotateLeft8(int color) {
        return Integer.rotateLeft(color, 8);
    }

    public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a byte's unsigned value in two digits, so -1 gives ff, and a 16-byte MD5
        // becomes 32 characters.
        for (byte b : bytes)
            sb.append(String.format(Locale.ENGLISH, "%02x", b));
        return sb.toString();
    }

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readFileBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeBytesIfAbsent(String path, byte[] bytes) {
        File file = new File(path);
        // An existing file is left unchanged, even when its bytes differ from the new ones.
        if (file.exists())
            return;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            LogUtils.logError("can't write " + path);
        }
    }

    /** WifiInfo's address (lowest byte first) as a dotted quad. */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            // A null address becomes an empty string, and so does any exception raised while
            // getting the service or the connection info.
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }
}
