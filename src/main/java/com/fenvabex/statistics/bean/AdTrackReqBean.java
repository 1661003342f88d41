/*
 * Carries thirteen String fields describing one ad event: udid, appId, deviceType, channel,
 * version, actionType, adSource, adShowType, promotedAppId, pictureId, adLocation, localTime and
 * localTimeZone. Each has a plain getter and setter, and none is checked or defaulted, so the
 * caller formats every value. Unset fields stay null, and a Jackson mapper with default settings
 * writes them as null. JSON keys follow the getter names; for example, getPromotedAppId gives
 * promotedAppId.
 */
package com.fenvabex.statistics.bean;

public class AdTrackReqBean {
    private String udid;
    private String appId;
    private String deviceType;
    private String channel;
    private String version;
    /**
     * Free text: nothing limits actionType to a set of values, and the other fields are not
     * checked against it.
     */
    private String actionType;
    private String adSource;
    private String adShowType;
    private String promotedAppId;
    private String pictureId;
    private String adLocation;
    /**
     * Kept as a String, so the time and zone formats are whatever the caller sets; nothing here
     * builds or parses them.
     */
    private String localTime;
    private String localTimeZone;

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getAdSource() {
        return adSource;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public String getAdShowType() {
        return adShowType;
    }

    public void setAdShowType(String adShowType) {
        this.adShowType = adShowType;
    }

    public String getPromotedAppId() {
        return promotedAppId;
    }

    public void setPromotedAppId(String promotedAppId) {
        this.promotedAppId = promotedAppId;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getAdLocation() {
        return adLocation;
    }

    public void setAdLocation(String adLocation) {
        this.adLocation = adLocation;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }
}
