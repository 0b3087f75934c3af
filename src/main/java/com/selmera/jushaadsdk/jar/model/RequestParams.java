package com.selmera.jushaadsdk.jar.model;

/**
 * Plain holder of request fields: unset strings stay null and unset ints stay 0. title has a
 * getter but no setter, so it reads null. width, height and isoUrl have setters only, so this class
 * never hands them back.
 */
public class RequestParams {
	private String isAdShow;
	private String adsTitle;
	private String adsName;
	private String imgUrl;
	private String statisticsUrl;
	private int hideButton;
	private String adsId;
	private String title;
	private String isoUrl;
	private int width;
	private int height;
	private String parameter;
	private String adsUrl;
	public String getAdsTitle() {
		return adsTitle;
	}
	public void setHideButton(int hideButton) {
		this.hideButton = hideButton;
	}
	public void setAdsId(String adsId) {
		this.adsId = adsId;
	}
	public String getAdsId() {
		return adsId;
	}
	public String getAdsName() {
		return adsName;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setAdsTitle(String adsTitle) {
		this.adsTitle = adsTitle;
	}
	public String getAdsUrl() {
		return adsUrl;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setAdsName(String adsName) {
		this.adsName = adsName;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setAdsUrl(String adsUrl) {
		this.adsUrl = adsUrl;
	}
	public int getHideButton() {
		return hideButton;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setIsoUrl(String isoUrl) {
		this.isoUrl = isoUrl;
	}
	public String getIsAdShow() {
		return isAdShow;
	}
	public void setIsAdShow(String isAdShow) {
		this.isAdShow = isAdShow;
	}
	public String getStatisticsUrl() {
		return statisticsUrl;
	}
	public void setStatisticsUrl(String statisticsUrl) {
		this.statisticsUrl = statisticsUrl;
	}
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	
}
