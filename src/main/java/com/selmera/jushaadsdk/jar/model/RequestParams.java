package com.selmera.jushaadsdk.jar.model;

/**
 * Plain holder of request fields: unset strings stay null and unset ints stay 0. title has a
 * getter but no setter, so it reads null. index, size and header have setters only, so this class
 * never hands them back.
 */
public class RequestParams {
	private String url;
	private String key;
	private String value;
	private String extra;
	private String token;
	private int type;
	private String tag;
	private String title;
	private String header;
	private int index;
	private int size;
	private String sign;
	private String label;
	public String getKey() {
		return key;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}
	public String getValue() {
		return value;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getLabel() {
		return label;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getExtra() {
		return extra;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getType() {
		return type;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public String getTitle() {
		return title;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	
}
