/*
 * Holds one promoted game as carried in PromoInterResBean.data: appId, appName, linkType with
 * appLink, an ifAdOpen flag and an image pair. Every field has a plain getter and setter, so
 * Jackson reads and writes it by those names. Missing JSON keys leave the Strings and image null
 * and ifAdOpen false.
 */
package com.fenvabex.libpromo.bean;

import java.io.Serializable;

public class PromoInterGameInfo implements Serializable {
    private String appId;
    private String appName;
    private String linkType;
    private String appLink;
    private boolean ifAdOpen;
    private ImageBean image;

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

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    /**
     * Jackson derives the name ifAdOpen from both isIfAdOpen and setIfAdOpen, so the JSON key
     * matches the field.
     */
    public boolean isIfAdOpen() {
        return ifAdOpen;
    }

    public void setIfAdOpen(boolean ifAdOpen) {
        this.ifAdOpen = ifAdOpen;
    }

    public ImageBean getImage() {
        return image;
    }

    public void setImage(ImageBean image) {
        this.image = image;
    }

    /**
     * Must be Serializable as well, or serializing the outer object fails with
     * NotSerializableException whenever image is set.
     */
    public static class ImageBean implements Serializable {
        private String landscapeUrl;
        private String portraitUrl;

        public String getLandscapeUrl() {
            return landscapeUrl;
        }

        public void setLandscapeUrl(String landscapeUrl) {
            this.landscapeUrl = landscapeUrl;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }
    }
}
