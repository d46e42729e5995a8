// Stand-in for the ad service's AdListener (play-services-ads, not rebuilt here); never called, as
// no ad is ever shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
