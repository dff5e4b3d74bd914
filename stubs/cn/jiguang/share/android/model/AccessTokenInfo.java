package cn.jiguang.share.android.model;

/**
 * Stand-in: the answer to authorize.
 */
public class AccessTokenInfo extends BaseResponseInfo {
    private final long expiresIn;

    /**
     * Only the openid and a lifetime are held here, while JShare's AccessTokenInfo also gives the
     * access token and the refresh token.
     */
    public AccessTokenInfo(String openid, long expiresIn) {
        super(openid);
        this.expiresIn = expiresIn;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
