/*
 * Read-only file resource details: dimensions, duration, size, URL, original name, resource id and
 * type. Strings start empty and numbers at zero, and no setters exist, so these defaults stay
 * unless the fields are filled directly, as a reflective deserializer would do.
 */
package com.up72.childrendub.model;

public class UpModel {

    private String dimensions = "";
    private String duration = "";
    private int fileSize;
    private String fileUrl = "";
    private String origName = "";
    private String resourceId = "";
    private int resourceType;

    public String getDimensions() {
        return dimensions;
    }

    public String getDuration() {
        return duration;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getOrigName() {
        return origName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }
}
