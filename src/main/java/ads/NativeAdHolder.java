package ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds the native ad the ads manager preloads for all screens. Screens only read it; the ads
 * manager sets it and destroys it.
 */
public class NativeAdHolder {

    private NativeAd nativeAd;

    /** The preloaded ad, or null when none has loaded. */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
