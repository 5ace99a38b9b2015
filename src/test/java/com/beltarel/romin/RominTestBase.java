package com.beltarel.romin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.model.UserData;
import com.android.vending.billing.BillingService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Shared set-up for the job tests: an empty database, the stand-ins started, a main looper to run. */
@RunWith(RobolectricTestRunner.class)
public abstract class RominTestBase {
    protected Application app;
    protected ActivityController<HomeFragmentActivity> home;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.startStandIns();
        db().setValue(null);
        setStorePaid(false);
        idle();
        // The home screen is a process-wide single fragment; a new test starts a new process's screens.
        Field home = HomeFragment.class.getDeclaredField("instance");
        home.setAccessible(true);
        home.set(null, null);
    }

    protected static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Opens home for the signed-in user; closed after the test, as the screens kept in statics expect. */
    protected HomeFragmentActivity home() {
        home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        idle();
        return home.get();
    }

    @After
    public void closeHome() {
        if (home != null) {
            home.pause().stop().destroy();
            home = null;
        }
        HomeFragment.lastIndex = 0;
    }

    /** The value at a database path, read as the app reads it. */
    protected static <T> T read(String path, Class<T> type) {
        return type.cast(read(db().child(path)).getValue(type));
    }

    /** The value stored at a database path (plain values and maps). */
    protected static Object read(String path) {
        return value(db().child(path));
    }

    /** The value stored at ref (plain values and maps). */
    protected static Object value(DatabaseReference ref) {
        return read(ref).getValue();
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

    /** Launches the app and moves the guide on to its last page, the sign-in page. */
    protected static LoginActivity loginPage() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.next_btn).performClick();
        }
        idle();
        return activity;
    }

    /** A user with a finished profile, stored in users/<uid>. */
    protected static UserData user(String uid, String name, int genderCode, String birthday) {
        UserData user = new UserData(uid, name, "Facebook", uid, genderCode, birthday, "", "", "", "", "", false,
                true, UserData.PREMIUMTYPE.NORMAL.ordinal(), "null");
        db().child("users").child(uid).setValue(user);
        return user;
    }

    /** Test code alone makes the billing stand-in take payment, for the next purchase only. */
    protected static void setStorePaid(boolean paid) {
        try {
            Field field = BillingService.class.getDeclaredField("paid");
            field.setAccessible(true);
            field.set(null, paid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The user grants what the activity asked for last. */
    protected void grantLastRequest(HomeFragmentActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted});
        idle();
    }

    /** Whether the dialog on screen shows the text. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    /** Closes the dialog by back, blanks the text its timer writes and tells whether a tick writes it again. */
    protected static boolean stillTicksAfterBack(Dialog dialog, int timerTextId) {
        dialog.cancel();
        TextView timer = dialog.findViewById(timerTextId);
        timer.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return timer.length() > 0;
    }

    /** Signs the user in on this device, as a sign-in path does. */
    protected static UserData signIn(UserData user) {
        RominApplication.getInstance().setCurrentUser(user);
        return user;
    }
}
