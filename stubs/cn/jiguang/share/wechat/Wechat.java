package cn.jiguang.share.wechat;

/**
 * Stand-in: the Wechat platform's name.
 */
public class Wechat {
    public static final String Name = "Wechat";
}
