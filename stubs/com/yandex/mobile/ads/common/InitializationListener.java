// Stand-in for the Yandex Mobile Ads SDK's InitializationListener (SDK not served here; no ad is ever loaded).
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
