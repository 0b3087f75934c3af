/*
 * Stores typed values in one private SharedPreferences file named adx_pre. Each value is saved as
 * a string with a type prefix: n_ for numbers, b_ for booleans, s_ for strings, and sn_ for a
 * stored null. All reads and writes go through one shared Editor and commit synchronously. Getters
 * check the prefix, so reading a key with the wrong getter returns the default.
 */
package com.velronor.kit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * 广告平台的share_preference的管理类
 * 
 */
public class AdxPreferences {
	private static AdxPreferences m_adxPF = null;
	private SharedPreferences.Editor m_editor = null;
	private SharedPreferences m_sharePF = null;
	
	private AdxPreferences() {
	}
	
	synchronized public static AdxPreferences getInstance(Context ctx) {
		// Only the Context of the first call is used; later calls return the same instance
		// whatever context they pass.
		if (m_adxPF == null) {
			m_adxPF = new AdxPreferences();
			m_adxPF.m_sharePF = ctx.getSharedPreferences("adx_pre", Context.MODE_PRIVATE);
			m_adxPF.m_editor = m_adxPF.m_sharePF.edit();
		}
		
		return m_adxPF;
	}
	
	public boolean contains(String key) {
		return m_sharePF.contains(key);
	}
	
	public boolean delete(String key) {
		m_editor.remove(key);
		m_editor.commit();
		// The result of commit() is not checked, so this always reports true.
		return true;
	}
	
	public boolean clear() {
		m_editor.clear();
		m_editor.commit();
		return true;
	}
	
	public boolean isNumber(String key) {
		String value = m_sharePF.getString(key, null);
		if (value != null && value.startsWith("n_")) {
			return true;
		}
		return false;
	}
	
	public boolean isBool(String key) {
		String value = m_sharePF.getString(key, null);
		if (value != null && value.startsWith("b_")) {
			return true;
		}
		return false;
	}
	
	public boolean isString(String key) {
		String value = m_sharePF.getString(key, null);
		// A stored null (sn_) still counts as a string, which matches getString returning null for
		// it.
		if (value != null && (value.startsWith("s_") || value.startsWith("sn_"))) {
			return true;
		}
		return false;
	}
	
	public double getNumber(String key, double defaultValue) {
		String value = m_sharePF.getString(key, null);
		if (value != null && value.startsWith("n_")) {
			try {
				// For example "n_3.5" gives 3.5. A tail that does not parse falls through to
				// defaultValue.
				return Double.parseDouble(value.substring("n_".length()));
			}catch(Exception e) {
			}
		}
		return defaultValue;
	}
	
	public boolean getBool(String key, boolean defaultValue) {
		String value = m_sharePF.getString(key, null);
		if (value != null && value.startsWith("b_")) {
			String strBool = value.substring("b_".length());
			// Only "b_0" and "b_1" are recognised; any other b_ value returns defaultValue.
			if (strBool.equals("0")) {
				return false;
			} else if (strBool.equals("1")) {
				return true;
			}
		}
		return defaultValue;
	}
	
	public String getString(String key, String defaultValue) {
		String value = m_sharePF.getString(key, null);
		if (value != null && value.startsWith("s_")) {
			return value.substring("s_".length());
		} else if (value != null && value.startsWith("sn_")) {
			// "sn_" 表示写入的是null
			return null;
		}
		return defaultValue;
	}
	
	public boolean putNumber(String key, double value) {
		// The double is turned into text by string concatenation, so putNumber(k, 2) stores
		// "n_2.0", which getNumber reads back as 2.0.
		String strToWrite = "n_" + value;
		m_editor.putString(key, strToWrite);
		return m_editor.commit();
	}
	
	public boolean putBool(String key, boolean value) {
		String strToWrite = "b_" + (value ? "1":"0");
		m_editor.putString(key, strToWrite);
		return m_editor.commit();
	}
	
	public boolean putString(String key, String value) {
		String strToWrite = value == null ? "sn_" : ("s_" + value);
		m_editor.putString(key, strToWrite);
		return m_editor.commit();
	}

}
