package cn.jiguang.share.android.model;

/**
 * Stand-in: a sign-in service answer.
 */
public class BaseResponseInfo {
    protected final String openid;

    BaseResponseInfo(String openid) {
        this.openid = openid;
    }

    public String getOpenid() {
        return openid;
    }

    /**
     * The JSON built here holds the openid alone, whereas in JShare this returns the platform's
     * raw answer with its other fields.
     */
    public String getOriginData() {
        return "{\"openid\":\"" + openid + "\"}";
    }
}
