package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the one-tap phone number check: it is possible only on an active cellular network.
 */
public class JVerificationInterface {

    public static boolean checkVerifyEnable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The stand-in shows no one-tap screen, so there is nothing to close.
     */
    public static void dismissLoginAuthActivity() {
    }
}
