// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service). A LoginButton click calls
// activity.startActivityForResult(new Intent("com.facebook.LOGIN") with String[] extra "permissions",
// LOGIN_REQUEST_CODE = 0xface = 64206); whoever answers it (a test: shadowOf(activity).receiveResult)
// returns RESULT_OK with String extras "token" (the access token) and optional "name" (profile name).
// onActivityResult then calls onSuccess; RESULT_CANCELED calls onCancel; anything else, or no
// token, calls onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String token = data != null ? data.getStringExtra("token") : null;
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || token == null) {
            loginCallback.onError(new FacebookException("The login gave no account."));
        } else {
            Profile.setCurrentProfile(new Profile(data.getStringExtra("name")));
            loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
        }
        return true;
    }
}
