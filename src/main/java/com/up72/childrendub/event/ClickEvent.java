/*
 * An event carrying what was tapped (a type), a payload and a message; BaseActivity subscribes to
 * it on the main thread.
 */
package com.up72.childrendub.event;

public class ClickEvent {
    public enum Type {UP_FILE, RECORD_VIDEO}

    public Type type;
    public Object data;
    public String msg;

    public ClickEvent(Type type, Object data, String msg) {
        this.type = type;
        this.data = data;
        this.msg = msg;
    }
}
