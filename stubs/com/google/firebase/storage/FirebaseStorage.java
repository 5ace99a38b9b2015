// Stand-in for Firebase Storage: objects are kept as files under the app's files folder, in
// "storage/<path>" (see StorageReference).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
