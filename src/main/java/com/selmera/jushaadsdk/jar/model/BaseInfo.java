/*
 * Plain data holder for the display fields shared by ad records: text, image and style strings
 * plus a version number and a rating, each with a getter and setter and no checks. The fields are
 * package-private, so classes in this package such as ExtendedInfo can read them directly. Unset
 * strings stay null, version stays 0 and rating stays 0.0.
 */
package com.selmera.jushaadsdk.jar.model;

/**
 * 基础信息
 */
public class BaseInfo {
	String title;				//标题
    String summary;				//摘要
    String description;			//描述
    String icon; 				//图标
    String color; 				//颜色
    String badge;         		//角标
    String banner;				//横幅
    /**
     * No range is enforced on version or rating; any value passed in is kept.
     */
    int version;
    float rating;
    
    public String getTitle() {
		return title;
	}
    
    public void setRating(float rating) {
		this.rating = rating;
	}
    
    public void setVersion(int version) {
		this.version = version;
	}
    
    public void setTitle(String title) {
		this.title = title;
	}
    public String getSummary() {
		return summary;
	}
    
    public void setBadge(String badge) {
		this.badge = badge;
	}

    public String getDescription() {
		return description;
	}

    public void setSummary(String summary) {
		this.summary = summary;
	}

    public String getIcon() {
		return icon;
	}

    public void setDescription(String description) {
		this.description = description;
	}

    public String getColor() {
		return color;
	}

    public void setIcon(String icon) {
		this.icon = icon;
	}

    public String getBanner() {
		return banner;
	}

    public void setColor(String color) {
		this.color = color;
	}
    
    public String getBadge() {
		return badge;
	}

    public void setBanner(String banner) {
		this.banner = banner;
	}
    
    public int getVersion() {
		return version;
	}
    
    public float getRating() {
		return rating;
	}
}
