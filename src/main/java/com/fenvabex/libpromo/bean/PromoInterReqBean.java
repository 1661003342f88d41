/*
 * Holds the request fields for the PromoInter query: appId, channel, language, udid, deviceType, a
 * long launchTime and a list of strings in installList. It has only getters and setters and does
 * no checks. Unset Strings and installList stay null and launchTime stays 0, and a Jackson mapper
 * with default settings writes them as null and 0.
 */
package com.fenvabex.libpromo.bean;

import java.util.List;

public class PromoInterReqBean {
    private String appId;
    private String channel;
    private String language;
    private String udid;
    private String deviceType;
    private long launchTime;
    /**
     * The setter stores the list it is given, not a copy, so later changes to that list show up in
     * the bean.
     */
    private List<String> installList;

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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public List<String> getInstallList() {
        return installList;
    }

    public void setInstallList(List<String> installList) {
        this.installList = installList;
    }
}
