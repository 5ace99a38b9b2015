// Stand-in for Firebase Auth: creating an account for an e-mail address that already has one.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
