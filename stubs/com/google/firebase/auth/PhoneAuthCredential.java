// Stand-in for Firebase Auth: a phone credential, the SMS code typed for a verification id.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        super("phone", null, null);
        this.verificationId = verificationId;
        this.code = code;
    }
}
