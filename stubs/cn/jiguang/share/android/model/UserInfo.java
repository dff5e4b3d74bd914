package cn.jiguang.share.android.model;

/**
 * Stand-in: the account's user info.
 */
public class UserInfo extends BaseResponseInfo {
    private final String name;

    public UserInfo(String openid, String name) {
        super(openid);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A fixed empty value in this stub, unlike the service, which reports the account's avatar
     * address.
     */
    public String getImageUrl() {
        return "";
    }

    public int getGender() {
        return 0;
    }
}
