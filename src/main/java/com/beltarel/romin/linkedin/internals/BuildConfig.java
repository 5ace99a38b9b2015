package com.beltarel.romin.linkedin.internals;

/**
 * Configuration file contains just the minimum needed to ensure correct operations inside library
 */

public class BuildConfig {

    public final static String MSDK_VERSION = "1.1.4";
    public final static int LI_APP_SUPPORTED_VER_CODE = 123;
}
