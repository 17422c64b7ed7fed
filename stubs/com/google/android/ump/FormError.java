/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), the consent service no
 * registry serves here. It answers at once and without a server: the consent info update always
 * succeeds, consent is not required, ads may be requested, privacy options are not required, and
 * every form is dismissed at once with no error.
 */
package com.google.android.ump;

/**
 * An error of a consent info update or a form. The stand-in never fails, so none is ever made.
 */
public final class FormError {

    private FormError() {
    }
}
