package consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * One per process: asks the consent platform for the user's consent state, shows the consent
 * form when the platform requires it, and tells whether ads may be requested.
 */
public class ConsentHelper {

    private static ConsentHelper instance;
    private final ConsentInformation consentInformation;

    private ConsentHelper(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static synchronized ConsentHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Called once per requestConsentInfo, after the form (if one was needed) is dismissed or the
     * request failed; error is null when there was none.
     */
    public interface ConsentCallback {
        void onConsentResult(FormError error);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Updates the consent state, shows the consent form if the platform requires one, then calls
     * back. A failed update calls back with its error.
     */
    public void requestConsentInfo(Activity activity, ConsentCallback callback) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        callback::onConsentResult),
                callback::onConsentResult);
    }

    /** Shows the privacy options form, where the user can change the consent given. */
    public void showConsentForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
