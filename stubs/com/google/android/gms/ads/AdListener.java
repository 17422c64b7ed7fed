/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad
 * service no registry serves here. No request reaches a server and none is ever filled: no ad
 * is ever shown, and a banner's listener gets onAdFailedToLoad with the no-fill error.
 */
package com.google.android.gms.ads;

/**
 * Receives the outcome of a banner or native ad load on the main thread. Both methods do
 * nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
