/*
 * Gson model of the version check: version number, a must-update flag held as an int, download url
 * and update notes.
 */
package com.up72.childrendub.model;

public class VersionModel {
    private int versionNo;
    private int isMustUpdate;
    private String appUrl;
    private String updateMemo;

    public int getVersionNo() {
        return versionNo;
    }

    public int getIsMustUpdate() {
        return isMustUpdate;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getUpdateMemo() {
        return updateMemo;
    }
}
