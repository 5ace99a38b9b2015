// Stand-in for Firebase Realtime Database (in-memory, one tree per process), written from the app's calls.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
