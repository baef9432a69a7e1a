// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads, the SDK API before BannerAdSize), which is not served here.
// It loads, shows and sends nothing.
package com.yandex.mobile.ads.common;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
