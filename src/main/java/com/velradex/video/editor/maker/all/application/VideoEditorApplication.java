/*
 * Sets up app-wide objects when the process starts: it stores itself in a static field, gets the
 * consent helper, builds the ads manager, and resolves the storage path on a background thread.
 * Other code reaches these through getInstance and the getters, which return null until onCreate
 * has run.
 */
package com.velradex.video.editor.maker.all.application;

import com.velradex.video.editor.maker.all.ads.AdsManager;
import com.velradex.video.editor.maker.all.StoragePathHelper;

import consent.ConsentHelper;

import base.BaseApplication;

import preferences.PreferenceHelper;

public class VideoEditorApplication extends BaseApplication {

    private static VideoEditorApplication instance;
    private ConsentHelper consentHelper;
    private AdsManager adsManager;
    private void initStoragePath() {
        StoragePathHelper.getStoragePath(getApplicationContext());
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public static VideoEditorApplication getInstance() {
        return instance;
    }

    public ConsentHelper getConsentHelper() {
        return consentHelper;
    }

    // Reads the IAB TCF flag stored by the consent platform; 1 means GDPR applies.
    public boolean isGdprApplies() {
        return PreferenceHelper.getPreferences(getApplicationContext()).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Assigned first so the getInstance() call below hands AdsManager this object rather
            // than null.
            instance = this;

            consentHelper = ConsentHelper.getInstance(this);
            adsManager = new AdsManager(getInstance());
            // onCreate returns without waiting for the storage path lookup.
            new Thread(this::initStoragePath).start();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
