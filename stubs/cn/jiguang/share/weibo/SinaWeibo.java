package cn.jiguang.share.weibo;

/**
 * Stand-in: the SinaWeibo platform's name.
 */
public class SinaWeibo {
    public static final String Name = "SinaWeibo";
}
