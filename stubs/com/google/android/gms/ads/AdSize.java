// Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads), which is not served here.
// It loads, shows and sends nothing.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
