// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service): the token of a login.
package com.facebook;

public class AccessToken {
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
