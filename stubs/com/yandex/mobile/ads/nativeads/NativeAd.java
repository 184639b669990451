// Stand-in for the Yandex Mobile Ads SDK's NativeAd (SDK not served here). The stand-in NativeAdLoader reports
// no fill, so no NativeAd is ever made.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {
}
