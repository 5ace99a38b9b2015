// Stand-in for Firebase Auth phone sign-in: verifyPhoneNumber makes a random six-digit code and
// delivers it to this device as an incoming SMS would, an android.provider.Telephony.SMS_RECEIVED
// broadcast with a 3GPP SMS-DELIVER PDU ("pdus", "format" = "3gpp") reading
// "<code> is your verification code.". Callbacks come on the main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final String SENDER = "15550100";
    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> pending = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    static String verifiedNumber(PhoneAuthCredential credential) {
        String[] sent = pending.get(credential.verificationId);
        return sent != null && sent[1].equals(credential.code) ? sent[0] : null;
    }

    /**
     * Timeout and unit are ignored and onVerificationCompleted is never called, whereas Firebase
     * may verify by itself and calls onCodeAutoRetrievalTimeOut when the timeout passes.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final Context context = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any digits with an optional leading plus pass; Firebase expects the number in
                // E.164 form.
                if (!phoneNumber.matches("\\+?\\d+")) {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The format of the phone number is incorrect."));
                    return;
                }
                String verificationId = UUID.randomUUID().toString();
                String code = String.format("%06d", new SecureRandom().nextInt(1000000));
                // Entries never expire or get removed, so an id and its code stay usable for the
                // whole process; Firebase codes expire.
                pending.put(verificationId, new String[]{phoneNumber, code});
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
                Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
                sms.putExtra("pdus", new byte[][]{smsDeliverPdu(code + " is your verification code.")});
                sms.putExtra("format", "3gpp");
                context.sendBroadcast(sms);
            }
        });
    }

    /** No service centre, sender SENDER, GSM 7-bit text, time stamp now (UTC). */
    private static byte[] smsDeliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(SENDER.length());
        pdu.write(0x81);
        semiOctets(pdu, SENDER);
        pdu.write(0x00);
        pdu.write(0x00);
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        semiOctets(pdu, format.format(new Date()) + "00");
        byte[] septets = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, c = text.charAt(i) & 0x7f;
            septets[bit / 8] |= c << (bit % 8);
            if (bit % 8 > 1) {
                septets[bit / 8 + 1] |= c >> (8 - bit % 8);
            }
        }
        pdu.write(text.length());
        pdu.write(septets, 0, septets.length);
        return pdu.toByteArray();
    }

    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public static abstract class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }
}
