// Stand-in for Firebase Auth: signs in locally. Accounts live in static memory for the process; the
// uid is derived from provider and identity, so the same token, address or number gives the same uid.
// Task listeners run on the main thread (play-services-tasks posts them there).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            String number = PhoneAuthProvider.verifiedNumber((PhoneAuthCredential) credential);
            if (number == null) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
            }
            return signIn(new FirebaseUser(uid("phone", number), null, null, number));
        }
        return signIn(new FirebaseUser(uid(credential.provider, credential.identity), credential.displayName, null, null));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // An unknown address gives the same invalid-credentials error as a wrong password here,
        // unlike Firebase, which reports it with FirebaseAuthInvalidUserException.
        if (!password.equals(passwords.get(email))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The e-mail address or the password is wrong."));
        }
        return signIn(new FirebaseUser(uid("password", email), null, email, null));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The e-mail address is already in use by another account."));
        }
        // Any password is accepted here; Firebase rejects one shorter than six characters with
        // FirebaseAuthWeakPasswordException.
        passwords.put(email, password);
        return signIn(new FirebaseUser(uid("password", email), null, email, null));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private static String uid(String provider, String identity) {
        return UUID.nameUUIDFromBytes((provider + ":" + identity).getBytes()).toString().replace("-", "");
    }
}
