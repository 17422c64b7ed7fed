package com.velradex.video.editor.maker.all.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

import ads.NativeAdHolder;

/**
 * The app's ads: the banner size the screens use, the native ad preloaded for all screens, native
 * ad requests of single screens, and the "show an interstitial, then go on" step. Nothing is
 * requested while consent does not allow ad requests.
 */
public class AdsManager {

    private final VideoEditorApplication application;
    private final NativeAdHolder nativeAdHolder = new NativeAdHolder();
    private AdSize bannerAdSize;
    private boolean showExitAd;

    public AdsManager(VideoEditorApplication application) {
        this.application = application;
        // Consent given on an earlier run allows ads from the start; the launcher calls
        // enableAds only when ad requests become allowed during a run.
        if (application.getConsentHelper().canRequestAds()) {
            enableAds();
        }
    }

    public AdSize getBannerAdSize() {
        return bannerAdSize;
    }

    public void setBannerAdSize(AdSize bannerAdSize) {
        this.bannerAdSize = bannerAdSize;
    }

    public void setShowExitAd(boolean showExitAd) {
        this.showExitAd = showExitAd;
    }

    public NativeAdHolder getNativeAdHolder() {
        return nativeAdHolder;
    }

    /** Preloads the shared native ad, unless one is held already. */
    public void enableAds() {
        if (nativeAdHolder.getNativeAd() == null) {
            loadNativeAd(application.getString(R.string.native_id), nativeAdHolder::setNativeAd);
        }
    }

    /** Destroys the shared native ad. */
    public void release() {
        NativeAd nativeAd = nativeAdHolder.getNativeAd();
        if (nativeAd != null) {
            nativeAdHolder.setNativeAd(null);
            nativeAd.destroy();
        }
    }

    /**
     * Requests one native ad of the unit; the listener gets it if one loads, and is not called
     * otherwise. Nothing is requested while consent does not allow ad requests.
     */
    public void loadNativeAd(String adUnitId, NativeAd.OnNativeAdLoadedListener listener) {
        if (!application.getConsentHelper().canRequestAds()) {
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(application, adUnitId)
                .forNativeAd(listener)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Puts the ad's assets into the asset views of an ad_unified layout and hands the ad to its
     * NativeAdView. Assets the ad lacks leave their views hidden.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView) {
        TextView headlineView = nativeAdView.findViewById(R.id.ad_headline);
        TextView bodyView = nativeAdView.findViewById(R.id.ad_body);
        ImageView iconView = nativeAdView.findViewById(R.id.ad_app_icon);
        TextView callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action);
        nativeAdView.setHeadlineView(headlineView);
        nativeAdView.setBodyView(bodyView);
        nativeAdView.setIconView(iconView);
        nativeAdView.setCallToActionView(callToActionView);

        headlineView.setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            bodyView.setText(nativeAd.getBody());
            bodyView.setVisibility(View.VISIBLE);
        }
        if (nativeAd.getCallToAction() == null) {
            callToActionView.setVisibility(View.INVISIBLE);
        } else {
            callToActionView.setText(nativeAd.getCallToAction());
            callToActionView.setVisibility(View.VISIBLE);
        }
        if (nativeAd.getIcon() == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        }
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Shows a loaded interstitial, then runs next. The app has no interstitial ad unit, so none
     * is ever loaded and next runs at once. Every caller passes placement 1; it changes nothing.
     */
    public void showInterstitialAd(Runnable next, int placement) {
        next.run();
    }
}
