/*
 * Request bean for one user tracking event, with identity, device and time fields, actionType,
 * sessionFlag, and purchase and customEvent fields. Every field is a String except sessionFlag and
 * purchaseCost, which are primitives. When unset those two are 0 and 0.0 rather than null, and a
 * Jackson mapper writes them as numbers. Nothing ties any field to actionType, and each setter
 * stores its value unchecked.
 */
package com.fenvabex.statistics.bean;

public class UserTrackReqBean {
    private String udid;
    private String appId;
    private String channel;
    /**
     * localTime and localTimeZone are Strings, so their format is up to the caller.
     */
    private String localTime;
    private String localTimeZone;
    private String deviceType;
    private String deviceModel;
    private String osVersion;
    private String version;
    private String actionType;
    /**
     * An int with no range check; left unset it goes out as 0, which a reader cannot tell apart
     * from an explicit 0.
     */
    private int sessionFlag;
    private String currency;
    /**
     * A double, so an amount such as 0.1 is held in binary floating point and is not exact;
     * currency and purchaseItem are separate Strings.
     */
    private double purchaseCost;
    private String purchaseItem;
    private String customEvent;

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

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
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

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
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

    public int getSessionFlag() {
        return sessionFlag;
    }

    public void setSessionFlag(int sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getPurchaseCost() {
        return purchaseCost;
    }

    public void setPurchaseCost(double purchaseCost) {
        this.purchaseCost = purchaseCost;
    }

    public String getPurchaseItem() {
        return purchaseItem;
    }

    public void setPurchaseItem(String purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }
}
