/*
 * Loads a Yandex banner into the activity's banner_ad_view, or hides it.
 */
package com.gallavo.mostrans.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

public class YandexUtils {
    public static void showAdvBlock(String adId, Activity activity){
        BannerAdView advBlock = activity.findViewById(R.id.banner_ad_view);

        AccessibilityManager am = (AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Ads load only when accessibility services are off and Settings allows ads; the view must
        // exist in the current layout.
        if(!am.isEnabled() && Settings.isAdmobEnabled(activity)) {
            advBlock.setAdUnitId(adId);
            // Flexible size with a 320 by 50 base.
            advBlock.setAdSize(AdSize.flexibleSize(320, 50));
            AdRequest adRequest = new AdRequest.Builder().build();
            advBlock.loadAd(adRequest);
        }else{
            // INVISIBLE keeps the banner's space in the layout, unlike GONE.
            advBlock.setVisibility(View.INVISIBLE);
        }
    }
}
