// Stand-in for Firebase Realtime Database (in-memory, one tree per process), written from the app's calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /**
     * Keys containing '.', '#', '$', '[' or ']' are accepted here; Firebase rejects them with
     * DatabaseException.
     */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                p.add(key);
            }
        }
        return new DatabaseReference(p);
    }

    public void setValue(Object value) {
        Tree.set(path, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.post(path, listener, true);
    }

    public void addValueEventListener(ValueEventListener listener) {
        Tree.listen(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.unlisten(path, listener);
    }
}
