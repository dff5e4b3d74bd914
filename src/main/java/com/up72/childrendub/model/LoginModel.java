/*
 * Holds identity and desStr, both starting as empty strings, so the getters return empty rather
 * than null until set.
 */
package com.up72.childrendub.model;

public class LoginModel {

    private String identity = "";
    private String desStr = "";

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getDesStr() {
        return desStr;
    }

    public void setDesStr(String desStr) {
        this.desStr = desStr;
    }
}
