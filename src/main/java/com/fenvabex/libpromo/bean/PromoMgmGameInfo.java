/*
 * Holds one game entry of the PromoMgm lists, as kept in PromoMgmResBean.DataBean: text fields,
 * icon and banPic strings, a link with its linkType, an int appStatus and an isNew flag. It is
 * Serializable, so an entry can be put in a Bundle or Intent extra. Missing keys leave the Strings
 * null, appStatus 0 and isNew false.
 */
package com.fenvabex.libpromo.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PromoMgmGameInfo implements Serializable {
    private String appId;
    private String appName;
    private String desc;
    private String icon;
    private String banPic;
    private String linkType;
    private String link;
    private int appStatus;
    private boolean isNew;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBanPic() {
        return banPic;
    }

    public void setBanPic(String banPic) {
        this.banPic = banPic;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    /**
     * Without this, Jackson would name the getter's property new while setIsNew gives isNew; the
     * annotation makes both use the JSON key isNew.
     */
    @JsonProperty("isNew")
    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
