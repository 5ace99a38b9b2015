// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service): setup entry point.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        // The stand-in keeps no settings, so there is nothing to set up.
    }
}
