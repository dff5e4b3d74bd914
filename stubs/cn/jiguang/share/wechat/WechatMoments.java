package cn.jiguang.share.wechat;

/**
 * Stand-in: the WechatMoments platform's name.
 */
public class WechatMoments {
    public static final String Name = "WechatMoments";
}
