// Stand-in for the Yandex Mobile Ads SDK's NativeAdLoadListener (SDK not served here). The stand-in
// NativeAdLoader only ever calls onAdFailedToLoad (no fill).
package com.yandex.mobile.ads.nativeads;

import com.yandex.mobile.ads.common.AdRequestError;

public interface NativeAdLoadListener {
    void onAdLoaded(NativeAd nativeAd);

    void onAdFailedToLoad(AdRequestError error);
}
