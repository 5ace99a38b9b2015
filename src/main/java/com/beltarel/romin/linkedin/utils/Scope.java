package com.beltarel.romin.linkedin.utils;

import android.text.TextUtils;

/**
 * OAuth permissions asked for at sign-in, as LinkedIn's space-separated scope string.
 */
public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String W_SHARE = "w_share";

    private final String value;

    private Scope(String value) {
        this.value = value;
    }

    public static Scope build(String... permissions) {
        return new Scope(TextUtils.join(" ", permissions));
    }

    @Override
    public String toString() {
        return value;
    }
}
