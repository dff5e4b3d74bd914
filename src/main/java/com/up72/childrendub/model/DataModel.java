/*
 * Read-only type and mark; mark starts empty and no setters exist.
 */
package com.up72.childrendub.model;

public class DataModel {

    private int type;
    private String mark = "";

    public int getType() {
        return type;
    }

    public String getMark() {
        return mark;
    }
}
