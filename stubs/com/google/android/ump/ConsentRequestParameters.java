/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), the consent service no
 * registry serves here. It answers at once and without a server: the consent info update always
 * succeeds, consent is not required, ads may be requested, privacy options are not required, and
 * every form is dismissed at once with no error.
 */
package com.google.android.ump;

/**
 * The parameters of a consent info update.
 */
public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
