/*
 * Reports whether a session is valid and gives its access token.
 */
package com.beltarel.romin.linkedin;

public interface LISession {

    public boolean isValid();

    public AccessToken getAccessToken();
}
