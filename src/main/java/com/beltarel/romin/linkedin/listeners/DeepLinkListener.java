/*
 * Callback pair reporting deep-link success or an LIDeepLinkError failure.
 */
package com.beltarel.romin.linkedin.listeners;

import com.beltarel.romin.linkedin.errors.LIDeepLinkError;

public interface DeepLinkListener {

    void onDeepLinkSuccess();

    void onDeepLinkError(LIDeepLinkError error);
}
