/*
 * Holds whether recording is allowed, plus a message and button text. The boolean field isCan is
 * read by isCan and written by setCan, and the strings start as null.
 */
package com.up72.childrendub.model;

public class CanRecordModel {
    boolean isCan;
    String message;
    String buttonTxt;

    public boolean isCan() {
        return isCan;
    }

    public void setCan(boolean can) {
        isCan = can;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getButtonTxt() {
        return buttonTxt;
    }

    public void setButtonTxt(String buttonTxt) {
        this.buttonTxt = buttonTxt;
    }
}
