package cn.jiguang.share.qqmodel;

/**
 * Stand-in: the QQ platform's name.
 */
public class QQ {
    public static final String Name = "QQ";
}
