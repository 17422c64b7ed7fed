/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), the consent service no
 * registry serves here. It answers at once and without a server: the consent info update always
 * succeeds, consent is not required, ads may be requested, privacy options are not required, and
 * every form is dismissed at once with no error.
 */
package com.google.android.ump;

import android.app.Activity;

/**
 * The user's consent state, got from UserMessagingPlatform.getConsentInformation.
 */
public interface ConsentInformation {

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener);

    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
