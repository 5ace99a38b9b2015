// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service): login session manager.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
