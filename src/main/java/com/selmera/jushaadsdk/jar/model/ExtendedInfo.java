/*
 * Adds to the BaseInfo display fields the data an ad needs to be shown and tracked: target, image
 * and statistics URLs, an extra parameter string, an id, a close type, a countdown and a time
 * interval. Each field is set and read independently with no validation. Values that are never set
 * stay null or zero.
 */
package com.selmera.jushaadsdk.jar.model;

/**
 * 扩展信息: the full-screen ad as the server sends it.
 */
public class ExtendedInfo extends BaseInfo {
    private String adsUrl;
    private String imgUrl;
    private String statisticsUrl;
    private String parameter;
    /**
     * Only a setter exists for this value, so it cannot be read back through this class.
     */
    private String isoPercent;
    private String adsId;
    private String closeType;
    /**
     * Kept as given; no range is checked for countDown or timeInterval.
     */
    private int countDown;
    private float timeInterval;

    public String getAdsUrl() {
        return adsUrl;
    }

    public void setAdsUrl(String adsUrl) {
        this.adsUrl = adsUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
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

    public void setIsoPercent(String isoPercent) {
        this.isoPercent = isoPercent;
    }

    public String getAdsId() {
        return adsId;
    }

    public void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public String getCloseType() {
        return closeType;
    }

    public void setCloseType(String closeType) {
        this.closeType = closeType;
    }

    public int getCountDown() {
        return countDown;
    }

    public void setCountDown(int countDown) {
        this.countDown = countDown;
    }

    public float getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(float timeInterval) {
        this.timeInterval = timeInterval;
    }
}
