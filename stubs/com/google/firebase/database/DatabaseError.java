// Stand-in for Firebase Realtime Database (in-memory, one tree per process), written from the app's calls.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
