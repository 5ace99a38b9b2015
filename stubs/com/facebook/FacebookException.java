// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service): a failed login.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
