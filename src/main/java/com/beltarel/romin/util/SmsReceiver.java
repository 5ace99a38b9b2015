package com.beltarel.romin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Receives SMS_RECEIVED and hands each message body to the bound listener, which reads the
 * verification code from it.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static SmsListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (listener == null || pdus == null) {
            return;
        }
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
            listener.messageReceived(message.getMessageBody());
        }
    }

    public static void bindListener(SmsListener smsListener) {
        listener = smsListener;
    }
}
