package com.beltarel.romin.linkedin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the LinkedIn app's reply to a sign-in. This app starts no LinkedIn sign-in, so no
 * reply is ever awaited and results are not acted on.
 */
public class LISessionManager {

    private static LISessionManager sessionManager;

    public static LISessionManager getInstance(Context context) {
        if (sessionManager == null) {
            sessionManager = new LISessionManager();
        }
        return sessionManager;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
