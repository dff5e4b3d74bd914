/*
 * Gson-filled share data: title, text, link, icon url, share type, plus htShow and htInterface;
 * htInterface is the only field that can be set after parsing.
 */
package com.up72.childrendub.model;

public class ShareModel {
    private String title;
    private String text;
    private String url;
    private String iconURL;
    private String shareType;
    private int htShow;
    private String htInterface;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getShareType() {
        return shareType;
    }

    public int getHtShow() {
        return htShow;
    }

    public String getHtInterface() {
        return htInterface;
    }

    public void setHtInterface(String htInterface) {
        this.htInterface = htInterface;
    }
}
