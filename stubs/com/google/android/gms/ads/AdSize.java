// Stand-in for the ad service's AdSize (play-services-ads, not rebuilt here).
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
