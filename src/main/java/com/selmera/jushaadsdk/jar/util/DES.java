package com.selmera.jushaadsdk.jar.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DES {
	public static byte[] convertHexString(String ss) {
		byte digest[] = new byte[ss.length() / 2];
		for (int i = 0; i < digest.length; i++) {
			String byteString = ss.substring(2 * i, 2 * i + 2);
			int byteValue = Integer.parseInt(byteString, 16);
			digest[i] = (byte) byteValue;
		}

		return digest;
	}

	public static String toHexString(byte b[]) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			String plainText = Integer.toHexString(0xff & b[i]);
			if (plainText.length() < 2)
				plainText = "0" + plainText;
			hexString.append(plainText);
		}

		return hexString.toString();
	}

	public static byte[] decodeBase64(String s) {
		byte[] result = Base64.decode(s, Base64.DEFAULT);
		return result;
	}

	public static String encodeBase64(byte b[]) {
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * DES加密
	 * 
	 * @param src
	 *            需要加密的字符串
	 * @param encryptKey
	 *            密钥
	 * @return 加密后的结果，String类型
	 */
	public static String encrypt(String src, String encryptKey) {
		try {
			DESKeySpec dks = new DESKeySpec(encryptKey.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] bytes = cipher.doFinal(src.getBytes());
			return Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception ex) {
			LogManager.printException(ex);
			return null;
		}
	}

	/**
	 * DES解密
	 * 
	 * @param src
	 *            需要解密的字符串
	 * @param decryptKey
	 *            密钥，同时用作IV
	 * @return 解密后的结果，将字节数组转为String类型
	 */
	public static String decrypt(String src, String decryptKey) {
		byte[] bytes = decodeBase64(src);
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKeySpec = new DESKeySpec(decryptKey.getBytes("UTF-8"));
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(
					desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(decryptKey.getBytes("UTF-8"));
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] dec = cipher.doFinal(bytes);
			return new String(dec);
		} catch (Exception e) {
			LogManager.printException(e);
			return null;
		}
	}
}
