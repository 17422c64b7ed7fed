/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad
 * service no registry serves here. No request reaches a server and none is ever filled: no ad
 * is ever shown, and a banner's listener gets onAdFailedToLoad with the no-fill error.
 */
package com.google.android.gms.ads;

/**
 * One ad request. The stand-in sends nothing, so a request carries no targeting.
 */
public class AdRequest {

    /** The error code of a request that was answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
