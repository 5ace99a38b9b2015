/*
 * Receives the install referrer broadcast, Base64-decodes its "referrer" extra and keeps the UTF-8
 * text in a static field for other code to read.
 */
package com.beltarel.romin.invitation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

public class InstallReferrerReceiver extends BroadcastReceiver {

    /**
     * Empty until a referrer decodes; if decoding throws, the previous value stays.
     */
    public static String REFERRAL_FRIEND = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        try {
            byte[] data = Base64.decode(referrer, Base64.DEFAULT);
            REFERRAL_FRIEND = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
