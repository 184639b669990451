// Stand-in for the Yandex Mobile Ads SDK's NativeAdLoader (SDK not served here). It loads no ad: every loadAd
// reports no fill to the listener.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;

public class NativeAdLoader {
    private NativeAdLoadListener listener;

    public NativeAdLoader(Context context) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Reports no fill on the main thread, after the caller returns.
     */
    public void loadAd(final NativeAdRequestConfiguration configuration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(new AdRequestError("No fill for " + configuration.getAdUnitId() + ": no ad network here"));
                }
            }
        });
    }
}
