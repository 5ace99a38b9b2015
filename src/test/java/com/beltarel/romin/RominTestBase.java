package com.beltarel.romin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beltarel.romin.model.UserData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Shared set-up for the job tests: an empty database, the stand-ins started, a main looper to run. */
@RunWith(RobolectricTestRunner.class)
public abstract class RominTestBase {
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.startStandIns(app);
        db().setValue(null);
        idle();
    }

    protected static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the database holds at the reference, read as the app reads it. */
    protected static DataSnapshot read(DatabaseReference ref) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                snapshot[0] = s;
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        idle();
        return snapshot[0];
    }

    /** Runs the main looper until the condition holds, for work that crosses threads (HTTP, SMTP). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A user with a finished profile, stored in users/<uid>. */
    protected static UserData user(String uid, String name, int genderCode, String birthday) {
        UserData user = new UserData(uid, name, "Facebook", uid, genderCode, birthday, "", "", "", "", "", false,
                true, UserData.PREMIUMTYPE.NORMAL.ordinal(), "null");
        db().child("users").child(uid).setValue(user);
        return user;
    }

    /** Signs the user in on this device, as a sign-in path does. */
    protected static UserData signIn(UserData user) {
        RominApplication.getInstance().setCurrentUser(user);
        return user;
    }
}
