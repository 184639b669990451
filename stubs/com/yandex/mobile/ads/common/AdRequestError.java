// Stand-in for the Yandex Mobile Ads SDK's AdRequestError (SDK not served here). The stand-in loaders hand one
// to onAdFailedToLoad, because they load no ad and report no fill.
package com.yandex.mobile.ads.common;

/**
 * There is no getCode or getDescription here, unlike the SDK's AdRequestError.
 */
public class AdRequestError {
    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AdRequestError{description='" + description + "'}";
    }
}
