// Stand-in for Firebase Auth: credentials from a Facebook access token (see com.facebook stand-in).
package com.google.firebase.auth;

import com.facebook.Profile;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        // The name comes from the profile of the Facebook login that gave the token.
        Profile profile = Profile.getCurrentProfile();
        return new AuthCredential("facebook.com", accessToken, profile != null ? profile.getName() : null);
    }
}
