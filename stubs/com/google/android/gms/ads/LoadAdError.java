/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad
 * service no registry serves here. No request reaches a server and none is ever filled: no ad
 * is ever shown, and a banner's listener gets onAdFailedToLoad with the no-fill error.
 */
package com.google.android.gms.ads;

/**
 * Why a load failed: an error code (AdRequest.ERROR_CODE_*), a message and the error's domain.
 */
public final class LoadAdError {

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }
}
