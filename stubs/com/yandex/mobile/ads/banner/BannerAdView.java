// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads, the SDK API before BannerAdSize), which is not served here.
// It loads, shows and sends nothing.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;

/** An empty view in place of the banner. */
public class BannerAdView extends View {

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
