/*
 * Serializable description of a dubbing video: id, title, dialogue, remote and local paths, counts
 * and a callback string. getUrl and getImgUrl put Constants.baseImageUrl in front of the stored
 * relative path on every call, while the setters and toString use the raw value.
 */
package com.up72.childrendub.model;

import com.up72.childrendub.Constants;

import java.io.Serializable;

public class RecordModel implements Serializable {
    private int id;
    /**
     * 视频的url
     */
    private String url;

    private String title;
    private String dialogue;
    /**
     * 本地url
     */
    private String localPath;
    private int totalNum;
    /**
     * 视频第一张图URL
     */
    private String imgUrl;
    private int recrodingCount;
    private String callback;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return Constants.baseImageUrl + url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDialogue() {
        return dialogue;
    }

    public void setDialogue(String dialogue) {
        this.dialogue = dialogue;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    /**
     * Prefixed the same way as getUrl, so an unset imgUrl also ends in the text null.
     */
    public String getImgUrl() {
        return Constants.baseImageUrl + imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getRecrodingCount() {
        return recrodingCount;
    }

    public void setRecrodingCount(int recrodingCount) {
        this.recrodingCount = recrodingCount;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * Shows the raw url and imgUrl without the base prefix, and leaves out recrodingCount and
     * callback.
     */
    @Override
    public String toString() {
        return "RecordModel{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", dialogue='" + dialogue + '\'' +
                ", localPath='" + localPath + '\'' +
                ", totalNum=" + totalNum +
                ", imgUrl='" + imgUrl + '\'' +
                '}';
    }
}
