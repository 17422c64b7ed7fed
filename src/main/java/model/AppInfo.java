/*
 * Holds one promoted app's details as plain bean properties: display name, icon link, local icon
 * path, store link and version number.
 */
package model;

/**
 * One promoted app on the exit page, as read from the exit-ads feed or DefaultApps.
 */
public class AppInfo {

    /**
     * The icon link and the version number have setters but no getters here, so this class never
     * reads them back.
     */
    private String appName;
    private String iconLink;
    private String localIconPath;
    private String playStoreLink;
    private int versionNumber;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getLocalIconPath() {
        return localIconPath;
    }

    public void setLocalIconPath(String localIconPath) {
        this.localIconPath = localIconPath;
    }

    public String getPlayStoreLink() {
        return playStoreLink;
    }

    public void setPlayStoreLink(String playStoreLink) {
        this.playStoreLink = playStoreLink;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
}
