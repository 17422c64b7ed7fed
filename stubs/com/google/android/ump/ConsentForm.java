/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), the consent service no
 * registry serves here. It answers at once and without a server: the consent info update always
 * succeeds, consent is not required, ads may be requested, privacy options are not required, and
 * every form is dismissed at once with no error.
 */
package com.google.android.ump;

/**
 * A consent or privacy options form.
 */
public interface ConsentForm {

    /** Called when the form is dismissed; error is null when it closed normally. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
