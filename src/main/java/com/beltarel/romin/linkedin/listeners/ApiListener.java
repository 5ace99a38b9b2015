/*
 * Callback pair: one receives the API response, the other an LIApiError.
 */
package com.beltarel.romin.linkedin.listeners;

import com.beltarel.romin.linkedin.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse s);

    void onApiError(LIApiError error);
}
