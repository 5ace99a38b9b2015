/*
 * Checks the two ways out of the settings screen. openSettings signs a user in, opens home, moves
 * to SettingsFragment and asserts that it is shown. Logout clears the current user, starts
 * LoginActivity and finishes home, while the stored users/u1 record stays. Deleting the account,
 * once confirmed in a dialog, moves the record from users/u1 to deleted_account/u1, stamps
 * deleted_account_on/u1 with the time, clears the current user and opens login.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.beltarel.romin.fragments.SettingsFragment;
import com.beltarel.romin.model.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LogoutAndDeleteTest extends RominTestBase {
    /** A signed-in user opens home, then the settings screen. */
    private HomeFragmentActivity openSettings() {
        signIn(user("u1", "Ann", 1, "01/02/1990"));
        db().child("CurrentVersionCode").setValue(1);
        // setup() takes the activity through create, start and resume; idle then lets the database
        // reads finish before the settings button is tapped.
        HomeFragmentActivity activity = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.change_settings_btn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof SettingsFragment);
        return activity;
    }

    @Test
    public void logoutForgetsTheUserAndOpensTheLoginScreen() {
        HomeFragmentActivity activity = openSettings();
        activity.findViewById(R.id.logout).performClick();
        assertNull(RominApplication.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Logout leaves the stored user record in place.
        assertNotNull(read("users/u1", UserData.class));
    }

    @Test
    public void deletingTheAccountKeepsItAsideForThirtyDays() {
        HomeFragmentActivity activity = openSettings();
        activity.findViewById(R.id.delete_tv).performClick();
        // The account is deleted only after the okay button of the confirmation dialog is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.okay_btn).performClick();
        idle();
        assertNull(read("users/u1", UserData.class));
        assertEquals("Ann", read("deleted_account/u1", UserData.class).getUsername());
        long deletedOn = read("deleted_account_on/u1", Long.class);
        // The deletion stamp must fall within the last minute, so it was set by this run.
        assertTrue(System.currentTimeMillis() - deletedOn < 60000);
        assertNull(RominApplication.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
