// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads, the SDK API before BannerAdSize), which is not served here.
// It loads, shows and sends nothing.
package com.yandex.mobile.ads.banner;

public class AdSize {

    private AdSize() {
    }

    public static AdSize flexibleSize(int width, int height) {
        return new AdSize();
    }
}
