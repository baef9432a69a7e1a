// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads, the SDK API before BannerAdSize), which is not served here.
// It loads, shows and sends nothing.
package com.yandex.mobile.ads.common;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /** There is nothing to set up: reports completion at once. */
    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
