package com.lorsalix.myreader.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 of the bytes fed through update(); toString() gives it as lower-case hex.
 */
public class Md5Digest {
    private final MessageDigest md;
    private byte[] result;

    public Md5Digest() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data, int off, int len) {
        result = null;
        md.update(data, off, len);
    }

    public byte[] digest() {
        if (result == null)
            result = md.digest();
        return result.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest())
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        return sb.toString();
    }
}
