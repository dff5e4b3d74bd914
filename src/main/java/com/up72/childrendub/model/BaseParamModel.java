package com.up72.childrendub.model;

/**
 * 网页调用 app 时的参数 {type, callback, params}
 */
public class BaseParamModel<T> {
    private String type;
    private String callback;
    private T params;

    public String getCallback() {
        return callback;
    }

    public T getParams() {
        return params;
    }
}
