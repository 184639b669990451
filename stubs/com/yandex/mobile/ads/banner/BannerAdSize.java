// Stand-in for the Yandex Mobile Ads SDK's BannerAdSize (SDK not served here; no ad is ever loaded).
// Sizes are in dp; a sticky banner is given the SDK's smallest banner height, 50 dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize stickySize(Context context, int width) {
        // The context is not read and the height is fixed, unlike the SDK, whose sticky size takes
        // its height from the device screen.
        return new BannerAdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }
}
