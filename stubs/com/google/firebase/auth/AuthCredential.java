// Stand-in for Firebase Auth: a sign-in credential, an identity at a provider.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String identity;
    final String displayName;

    AuthCredential(String provider, String identity, String displayName) {
        this.provider = provider;
        this.identity = identity;
        this.displayName = displayName;
    }
}
