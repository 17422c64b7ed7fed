/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead), an ad
 * service no registry serves here. No request reaches a server and none is ever filled: no ad
 * is ever shown, and a banner's listener gets onAdFailedToLoad with the no-fill error.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

/**
 * A loaded native ad: its assets and destroy(). The stand-in never loads one, so there is no
 * implementation.
 */
public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract void destroy();

    /** Called with each native ad an AdLoader loads. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** An image asset of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
