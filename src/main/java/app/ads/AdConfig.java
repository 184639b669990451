/*
 * Holds ad settings in static calls: shouldShowAds answers from the subscription manager's premium
 * state alone, and both banner ids are fixed strings.
 */
package app.ads;

import android.util.Log;

public class AdConfig {
    private static AdConfig instance;
    private boolean mHideAds = false;
    private AdConfig() {
    }

    public static boolean shouldShowAds() {
        if (SubscriptionManager.getInstance().hasPremium()) {
            Log.d("", "mHideAds 1");
            return false;
        }
        Log.d("", "mHideAds 4");
        return true;
    }

    public static void init() {
          instance = new AdConfig();
    }

    /**
     * init must run first, because before it instance is null and this call throws
     * NullPointerException.
     */
    public static void setHideAds(boolean val) {
        instance.mHideAds = val;
    }

    public static String getSecondBannerId() {
        return "R-M-XXXXXXX-2";
    }

    public static String getFirstBannerId() {
        return "R-M-XXXXXXX-1";
    }
}
