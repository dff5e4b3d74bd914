/*
 * Stored user; UserManager treats a non-empty token as logged in and carries pwd over when the
 * same telephone logs in again.
 */
package com.up72.childrendub.model;

public class UserModel {
    private String token;
    private String telephone;
    private String pwd;

    public String getToken() {
        return token;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
