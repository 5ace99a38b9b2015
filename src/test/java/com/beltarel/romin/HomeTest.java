/*
 * Drives the home screen through Robolectric and reads the stored results back from the database.
 * It covers the tab buttons, the one-time warning about reports, back pressed before the premium
 * check, the block warning and the fake-profile prompt. It also covers the first-run tutorial, the
 * saved location fix that fills Discover, and the daily login reward. Several tests open home
 * twice, calling closeHome in between, to show that a flag or a reward persists instead of
 * repeating.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.beltarel.romin.dialog.BlockWarningAlertDialog;
import com.beltarel.romin.fragments.EditProfileFragment;
import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.model.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 7-9: the home screen, the first-run tutorial and the location fix; the daily login reward. */
public class HomeTest extends RominTestBase {
    /**
     * Returns the sub-fragment shown inside the home fragment's content_sub; it relies on
     * HomeFragment.getInstance() being the home fragment now showing.
     */
    private static Fragment tab() {
        return HomeFragment.getInstance().getChildFragmentManager().findFragmentById(R.id.content_sub);
    }

    @Test
    public void homeTabsWriteExistingUserAndWarnOfReportsOnce() {
        UserData me = user("me", "Mia", 1, "01/01/1990");
        me.setEmail("mia@example.com");
        signIn(me);
        // A single entry under INAPPROPRIATE_MESSAGE/me is enough to raise the reports warning.
        db().child("INAPPROPRIATE_MESSAGE/me/other").setValue("1");
        // Location permissions are granted up front, so no permission request gets in the way of
        // the tab clicks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeFragmentActivity activity = home();
        assertEquals("me", read("EXISTING_USERS/mia,example,com"));
        assertTrue(dialogShows("Other users have reported your profile"));
        String[] tabs = {"DiscoverFragment", "AstrologyRoamingFragment", "MessageMainFragment", "MyProfileFragment"};
        int[] buttons = {R.id.discover_btn, R.id.roam_btn, R.id.chat_btn, R.id.login_btn};
        // Goes from the profile tab down to Discover, so each click must replace the fragment in
        // content_sub.
        for (int i = 3; i >= 0; i--) {
            activity.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(tabs[i], tab().getClass().getSimpleName());
        }
        closeHome();
        // Clearing the recorded dialogs means the check after the second home sees only dialogs
        // raised by that home.
        ShadowDialog.reset();
        home();
        assertFalse(dialogShows("Other users have reported your profile"));
    }

    @Test
    public void reportsWarningWaitsWhenHomeIsLeftBeforeTheReadReturns() {
        signIn(user("me", "Mia", 1, "01/01/1990"));
        db().child("INAPPROPRIATE_MESSAGE/me/other").setValue("1");
        // The first home is taken all the way to destroy before idle delivers the reports read;
        // the next home must still show the warning.
        Robolectric.buildActivity(HomeFragmentActivity.class).create().start().resume().pause().stop().destroy();
        idle();
        home();
        assertTrue(dialogShows("Other users have reported your profile"));
    }

    @Test
    public void backBeforeThePremiumCheckHasShownHomeClosesTheScreen() {
        UserData me = user("me", "Mia", 1, "01/01/1990");
        me.setPremiumType(UserData.PREMIUMTYPE.VIP1.ordinal());
        signIn(me);
        // No idle here, so the premium check hasn't yet put anything on the back stack when back
        // is pressed.
        home = Robolectric.buildActivity(HomeFragmentActivity.class).create().start().resume();
        assertEquals(0, home.get().getSupportFragmentManager().getBackStackEntryCount());
        home.get().onBackPressed();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void theBlockWarningClosedByBackIsNoLongerShowing() {
        signIn(user("me", "Mia", 1, "01/01/1990"));
        BlockWarningAlertDialog warning = new BlockWarningAlertDialog(home());
        // cancel() stands for closing the dialog with back.
        warning.show().cancel();
        idle();
        assertFalse(warning.isShowing());
    }

    @Test
    public void fakeProfileIsAskedToUpdate() {
        UserData me = user("me", "Mia", 1, "01/01/1990");
        me.setFakeProfile(true);
        signIn(me);
        HomeFragmentActivity activity = home();
        assertTrue(dialogShows("reported as fake"));
        // The positive button of the fake-profile dialog leads to EditProfileFragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof EditProfileFragment);
    }

    @Test
    public void firstRunTutorialHasFivePagesAndGetStartedClosesIt() {
        signIn(user("me", "Mia", 1, "01/01/1990"));
        HomeFragmentActivity activity = home();
        View tutorial = activity.findViewById(R.id.tutorial_layout);
        ViewPager pager = activity.findViewById(R.id.tutorial_vp);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(5, pager.getAdapter().getCount());
        // Four next clicks move from page 0 to page 4, the last of five.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.next_btn).performClick();
        }
        idle();
        assertEquals(4, pager.getCurrentItem());
        activity.findViewById(R.id.get_start_btn).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        closeHome();
        // A fresh home keeps the tutorial hidden, so dismissing it persists.
        assertEquals(View.GONE, home().findViewById(R.id.tutorial_layout).getVisibility());
    }

    @Test
    public void grantedPermissionAndFixAreSavedAndFillDiscover() {
        signIn(user("me", "Mia", 1, "01/01/1990"));
        user("ben", "Ben", 0, "01/01/1988");
        // The geo_fire entry holds [lat, lng]; Ben sits about a kilometre from the fix set below.
        db().child("geo_fire/ben/l").setValue(Arrays.asList(48.14, 11.58));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.13);
        fix.setLongitude(11.57);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HomeFragmentActivity activity = home();
        // Granting the activity's pending permission request is what lets it read the last known
        // GPS fix.
        grantLastRequest(activity);
        assertEquals(48.13, ((Number) read("users/me/currentLat")).doubleValue(), 1e-9);
        assertEquals(Arrays.asList(48.13, 11.57), read("geo_fire/me/l"));
        // Only Ben fills Discover; the signed-in user is not in discoverUsersList.
        assertEquals(Arrays.asList("ben"), new ArrayList<>(activity.discoverUsersList.keySet()));
    }

    @Test
    public void locationOffShowsTheTurnOnAlert() {
        signIn(user("me", "Mia", 1, "01/01/1990"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network off, the screen shows the "Location is off" alert.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home();
        assertTrue(dialogShows("Location is off"));
    }

    @Test
    public void loginRewardIsGivenOnTheFirstLoginOfADayOnly() {
        db().child("Charging/free/login_reward").setValue(5);
        signIn(user("me", "Mia", 1, "01/01/1990"));
        home();
        // The first home of the day gives the reward of 5 hearts.
        assertEquals(5L, read("users/me/numberOfHeartsRemaining"));
        closeHome();
        home();
        // A second home on the same day leaves the count at 5.
        assertEquals(5L, read("users/me/numberOfHeartsRemaining"));
    }
}
