/*
 * Holds one integer code with a plain getter and setter.
 */
package com.up72.childrendub.model;

public class BaseModel {
    int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
