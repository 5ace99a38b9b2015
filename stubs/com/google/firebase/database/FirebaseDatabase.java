// Stand-in for Firebase Realtime Database (in-memory, one tree per process), written from the app's calls.
// The tree starts with the project's own data from the app's assets/database.json.
package com.google.firebase.database;

import android.app.AppGlobals;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    static {
        try (Reader in = new InputStreamReader(AppGlobals.getInitialApplication().getAssets().open("database.json"), "UTF-8")) {
            Tree.set(Collections.<String>emptyList(), new Gson().fromJson(in, Map.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }
}
