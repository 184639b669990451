// Stand-in for the Yandex Mobile Ads SDK's ImpressionData (SDK not served here). No ad is shown, so no
// impression is ever reported and nothing implements this.
package com.yandex.mobile.ads.common;

/**
 * There is no getRawData here, unlike the SDK's ImpressionData.
 */
public interface ImpressionData {
}
