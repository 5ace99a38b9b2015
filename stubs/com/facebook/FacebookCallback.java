// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service): login outcome listener.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
