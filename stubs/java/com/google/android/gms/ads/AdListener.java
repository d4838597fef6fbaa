// Stand-in for Google Mobile Ads' AdListener: no ads on this host; the events an InterstitialAd
// reports. Both do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
