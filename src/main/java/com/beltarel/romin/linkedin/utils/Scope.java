package com.beltarel.romin.linkedin.utils;

/**
 * OAuth permissions asked for at sign-in.
 */
public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String W_SHARE = "w_share";

    public static Scope build(String... permissions) {
        return new Scope();
    }
}
