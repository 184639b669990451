// Stand-in for com.yandex.mobile.ads.common.MobileAds of the Yandex Mobile Ads SDK, which is not served here.
// It loads no ad: initialisation has nothing to set up and only reports completion.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Reports completion on the main thread, after the caller returns, as the SDK does.
     */
    public static void initialize(Context context, final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationCompleted();
            }
        });
    }
}
