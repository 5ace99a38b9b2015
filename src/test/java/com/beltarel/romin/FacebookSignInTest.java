/*
 * Robolectric tests of sign-in through the Facebook login, with that activity's result faked as a
 * token and a name. The helper returns the activity started after the result, or null when none
 * is. That lets tests tell whether sign-in reached home or stopped at a dialog. One uid is taken
 * through a first registration and then through blocked, recently deleted and long-deleted states,
 * each set directly in the database.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.beltarel.romin.model.UserData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FacebookSignInTest extends RominTestBase {
    /** Opens the login page, presses the Facebook button, answers the Facebook login; the started activity. */
    private Intent signInWithFacebook(String token) {
        LoginActivity activity = loginPage();
        activity.findViewById(R.id.facebook_login_front_btn).performClick();
        // The button must start an activity for a result with the action com.facebook.LOGIN.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LOGIN", login.getAction());
        // Clearing the recorded starts makes the intent returned below the one caused by the
        // result.
        shadowOf(activity).clearNextStartedActivities();
        // A successful result carrying the token and the name "Ann". Later calls reuse the uid
        // from the first call, so they rely on the same token signing in the same user.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("token", token).putExtra("name", "Ann"));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newUserIsRegisteredAndOpensHome() {
        Intent home = signInWithFacebook("fb-new");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        UserData stored = read("users/" + uid, UserData.class);
        assertEquals("Ann", stored.getUsername());
        assertEquals("Facebook", stored.getLoginType());
        assertEquals(HomeFragmentActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void knownBlockedDeletedAndRestoredUsers() {
        signInWithFacebook("fb-old");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The second sign-in with the same token is expected to reach home as the user named "Bob"
        // built here.
        UserData known = user(uid, "Bob", 1, "01/02/1990");
        Intent home = signInWithFacebook("fb-old");
        assertEquals(HomeFragmentActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Bob", RominApplication.getInstance().getCurrentUser().getUsername());

        // With no users node and an entry under BLOCKED_USER, nothing is started. The alert shown
        // has no delete detail text.
        db().child("users").child(uid).setValue(null);
        db().child("BLOCKED_USER").child(uid).setValue(known);
        assertNull(signInWithFacebook("fb-old"));
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(blocked.isShowing());
        assertNull(blocked.findViewById(R.id.delete_detail_tv));

        db().child("BLOCKED_USER").setValue(null);
        db().child("deleted_account").child(uid).setValue(known);
        // Deleted ten days and one second ago, at 86400000 ms per day. The detail must mention "
        // 20 days", and no users entry is recreated.
        db().child("deleted_account_on").child(uid).setValue(System.currentTimeMillis() - 10 * 86400000L - 1000);
        assertNull(signInWithFacebook("fb-old"));
        TextView detail = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_detail_tv);
        assertTrue(detail.getText().toString().contains(" 20 days"));
        assertNull(read("users/" + uid, UserData.class));

        // Deleted 30 days ago. Sign-in restores users/<uid> with the old name and clears both
        // deleted_account nodes.
        db().child("deleted_account_on").child(uid).setValue(System.currentTimeMillis() - 30 * 86400000L);
        home = signInWithFacebook("fb-old");
        assertEquals(HomeFragmentActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Bob", read("users/" + uid, UserData.class).getUsername());
        assertNull(read("deleted_account/" + uid, UserData.class));
        assertNull(read("deleted_account_on/" + uid, Long.class));
    }
}
