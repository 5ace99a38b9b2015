/*
 * Callback pair reporting sign-in success or an LIAuthError failure.
 */
package com.beltarel.romin.linkedin.listeners;

import com.beltarel.romin.linkedin.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
