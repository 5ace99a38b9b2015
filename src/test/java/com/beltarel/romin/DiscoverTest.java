/*
 * Robolectric tests of the discover cards, matching, roaming and astrology screens, run for a
 * signed-in user "me" placed at 48 N 11 E. Helpers seed the other users both in users/<uid> and in
 * the GeoFire index at geo_fire, at a chosen distance due north. Each test then opens home and
 * drives it with clicks or touch events on the top card. Assertions read database values through
 * read(), the top card's name, the discover list keys and the fragment in content_main. Several
 * tests change the UserData object after signIn and expect the next action to see the change.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarel.romin.fragments.AstrologyRoamingFragment;
import com.beltarel.romin.fragments.ChatWindowFragment;
import com.beltarel.romin.fragments.FriendProfileFragment;
import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.model.UserData;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.Callable;

/** Jobs 10-12: discover, match found, roaming and astrology; the discover filters and the like and heart limits. */
public class DiscoverTest extends RominTestBase {
    private static String born(int age) {
        // The birth date is 1 January of the current year minus age, so the user has reached that
        // age on any day of the year. The format is day/month/year, as in the other fixtures.
        return "01/01/" + (Calendar.getInstance().get(Calendar.YEAR) - age);
    }

    /** A user km kilometres north of 48 N 11 E, in users/<uid> and geo_fire. */
    private static UserData near(String uid, String name, int genderCode, int age, double km) {
        UserData user = user(uid, name, genderCode, born(age));
        // One degree of latitude is about 111.2 km, so a distance of 5 km adds about 0.045 degrees
        // and puts the user due north at that distance.
        user.setCurrentLat(48 + km / 111.2);
        user.setCurrentLng(11);
        // The user is stored before being returned, so later changes to the object need another
        // setValue, as the fake-profile test does.
        db().child("users").child(uid).setValue(user);
        // GeoFire keeps the location under geo_fire/<uid>, the node that GeoFire queries on
        // geo_fire search.
        new GeoFire(db().child("geo_fire")).setLocation(uid, new GeoLocation(user.getCurrentLat(), 11));
        return user;
    }

    private static UserData me() {
        // The signed-in user sits at distance 0, with 50 pending likes and both the reset and
        // login times set to now. Tests adjust it before or after signIn.
        UserData me = near("me", "Mia", 1, 30, 0);
        me.setPerPendingLikes(50);
        me.setLikesLastResetTime(System.currentTimeMillis());
        me.setLastLoginTime(System.currentTimeMillis());
        return me;
    }

    private static String card(HomeFragmentActivity activity) {
        // The last child of the card layout is the card drawn on top, and its name text reads like
        // "Amy, 30".
        ViewGroup card = activity.findViewById(R.id.current_user_layout);
        return ((TextView) card.getChildAt(card.getChildCount() - 1).findViewById(R.id.name_tv)).getText().toString();
    }

    private static void swipe(HomeFragmentActivity activity, float by) {
        View card = activity.findViewById(R.id.current_user_layout);
        // Down, move and up are sent at the same instant, from x 150 to 150 + by. A by of 200 is a
        // right swipe, and 0 is a tap.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150 + by, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150 + by, 100, 0));
    }

    /** Waits for the push to be shown on the receiver's phone (signed in on this device meanwhile). */
    private static void pushReaches(UserData receiver, final String text) throws Exception {
        UserData sender = RominApplication.getInstance().getCurrentUser();
        // Signing in as the receiver lets a push addressed to them show as a notification here.
        // The sender is signed back in after the wait.
        signIn(receiver);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NotificationManager manager = (NotificationManager) RominApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(manager).getAllNotifications()) {
                    // String.valueOf turns a missing text into "null", so a notification without
                    // text is skipped instead of throwing.
                    if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
        signIn(sender);
    }

    @Test
    public void swipeRightLikesButtonSaysNotInterestedTapOpensProfile() throws Exception {
        UserData me = me();
        // A single heart, which opening a profile later uses up.
        me.setNumberOfHeartsRemaining(1);
        signIn(me);
        UserData amy = near("amy", "Amy", 0, 30, 5);
        near("ben", "Ben", 0, 31, 5);
        near("cal", "Cal", 0, 32, 5);
        // Subscribes to amy's topic so the like's push can reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic("Ramy");
        HomeFragmentActivity activity = home();
        assertEquals("Amy, 30", card(activity));
        // A 200 px right swipe likes Amy. Both likes_user and liked_by_user entries must exist,
        // and Ben's card comes next.
        swipe(activity, 200);
        pushReaches(amy, "Mia liked you");
        assertNotNull(read("likes_user/me/amy"));
        assertNotNull(read("liked_by_user/amy/me"));
        assertEquals("Ben, 31", card(activity));
        // Not interested writes unmatch_user/me/ben and moves on to Cal.
        activity.findViewById(R.id.not_interested_btn).performClick();
        assertNotNull(read("unmatch_user/me/ben"));
        assertEquals("Cal, 32", card(activity));
        // A zero-length swipe is a tap on Cal's card. Confirming the dialog opens the friend
        // profile, and the heart count goes from 1 to 0.
        swipe(activity, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okay_btn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof FriendProfileFragment);
        assertEquals(0L, read("users/me/numberOfHeartsRemaining"));
    }

    @Test
    public void theLastLikeMovesToTheNextCardAndEachLayerHoldsOneCard() {
        UserData me = me();
        // Only two pending likes: the clicks like Ann and then Ben, which leaves 0.
        me.setPerPendingLikes(2);
        signIn(me);
        near("ann", "Ann", 0, 30, 5);
        near("ben", "Ben", 0, 31, 5);
        near("cal", "Cal", 0, 32, 5);
        near("dan", "Dan", 0, 33, 5);
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.like_btn).performClick();
        activity.findViewById(R.id.like_btn).performClick();
        idle();
        assertEquals(0L, read("users/me/perPendingLikes"));
        assertNotNull(read("likes_user/me/ben"));
        assertEquals("Cal, 32", card(activity));
        // After moving on, each of the two card layouts must hold exactly one card.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.current_user_layout)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.next_user_layout)).getChildCount());
    }

    @Test
    public void doubleLikeCostsTwoHeartsShowsTheDialogAndPushes() throws Exception {
        UserData me = me();
        // Two hearts, exactly what the double like takes; the count ends at 0.
        me.setNumberOfHeartsRemaining(2);
        signIn(me);
        UserData ada = near("ada", "Ada", 0, 30, 5);
        FirebaseMessaging.getInstance().subscribeToTopic("Rada");
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.double_like_btn).performClick();
        assertTrue(dialogShows("You sent a double heart to Ada"));
        pushReaches(ada, "Mia sent you a double heart");
        assertNotNull(read("double_likes_user/me/ada"));
        assertNotNull(read("double_liked_by_user/ada/me"));
        assertEquals(0L, read("users/me/numberOfHeartsRemaining"));
    }

    @Test
    public void discoverFiltersByDistanceAgeGenderViewedAndFake() {
        UserData me = me();
        // With these settings the test expects only ann. Far is 150 km away, kid and old fall
        // outside 25 to 40, eve has gender code 1, seen is in the viewed list and fake is flagged.
        me.setPreferencesCode("0");
        me.setMinAgePreference(25);
        me.setMaxAgePreference(40);
        me.setViewedUser(",seen");
        signIn(me);
        near("ann", "Ann", 0, 30, 5);
        near("far", "Far", 0, 30, 150);
        near("kid", "Kid", 0, 20, 5);
        near("old", "Old", 0, 45, 5);
        near("eve", "Eve", 1, 30, 5);
        near("seen", "Seen", 0, 30, 5);
        UserData fake = near("fake", "Fake", 0, 30, 5);
        // The flag is set after near() has stored the user, so the node is written again.
        fake.setFakeProfile(true);
        db().child("users/fake").setValue(fake);
        HomeFragmentActivity activity = home();
        assertEquals(Arrays.asList("ann"), new ArrayList<>(activity.discoverUsersList.keySet()));
        // Raising the distance preference to 161 and reloading brings in far, at 150 km. The
        // order, ann then far, is part of the check.
        me.setDistancePreference(161);
        activity.loadDiscoverUsersData();
        idle();
        assertEquals(Arrays.asList("ann", "far"), new ArrayList<>(activity.discoverUsersList.keySet()));
    }

    @Test
    public void anUnlimitedMaximumAgeKeepsOlderUsersButNotYoungerOnesNearAndEverywhere() {
        UserData me = me();
        me.setPreferencesCode("0");
        me.setMinAgePreference(25);
        // With a maximum of 51, old at 60 is kept, while kid at 20 is still dropped by the minimum
        // of 25.
        me.setMaxAgePreference(51);
        signIn(me);
        near("ann", "Ann", 0, 30, 5);
        near("kid", "Kid", 0, 20, 5);
        near("old", "Old", 0, 60, 5);
        near("eld", "Eld", 0, 70, 150);
        HomeFragmentActivity activity = home();
        // Compared as sets because the order is not checked on the first load.
        assertEquals(new HashSet<>(Arrays.asList("ann", "old")), new HashSet<>(activity.discoverUsersList.keySet()));
        me.setDistancePreference(161);
        activity.loadDiscoverUsersData();
        idle();
        // After the reload with the wider distance, eld (70, at 150 km) joins, and here the order
        // is checked.
        assertEquals(Arrays.asList("ann", "eld", "old"), new ArrayList<>(activity.discoverUsersList.keySet()));
    }

    @Test
    public void likesNeedPendingLikesOrTenHeartsAndDoubleLikesTwoHearts() {
        UserData me = me();
        // No pending likes and one heart. A like is refused with a dialog whose reset button is
        // hidden, and a double like shows "Not enough hearts".
        me.setPerPendingLikes(0);
        me.setNumberOfHeartsRemaining(1);
        signIn(me);
        near("ann", "Ann", 0, 30, 5);
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.like_btn).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.reset_heart_btn).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.okay_btn_btn).performClick();
        activity.findViewById(R.id.double_like_btn).performClick();
        assertTrue(dialogShows("Not enough hearts"));
        assertNull(read("likes_user/me/ann"));
        assertNull(read("double_likes_user/me/ann"));
        // With ten hearts the reset button trades them for 50 pending likes, leaving 0 hearts, and
        // the next like is stored.
        me.setNumberOfHeartsRemaining(10);
        activity.findViewById(R.id.like_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_heart_btn).performClick();
        assertEquals(50L, read("users/me/perPendingLikes"));
        assertEquals(0L, read("users/me/numberOfHeartsRemaining"));
        activity.findViewById(R.id.like_btn).performClick();
        assertNotNull(read("likes_user/me/ann"));
    }

    @Test
    public void theRefillDialogClosedByBackStopsItsTimer() {
        UserData me = me();
        me.setPerPendingLikes(0);
        signIn(me);
        near("ann", "Ann", 0, 30, 5);
        home().findViewById(R.id.like_btn).performClick();
        // Passes the refill dialog from the refused like and its timer view; the test expects
        // false.
        assertFalse(stillTicksAfterBack(ShadowDialog.getLatestDialog(), R.id.like_timer_tv));
    }

    @Test
    public void mutualLikeOpensMatchFoundThenKeepDiscoveringOrChat() {
        signIn(me());
        near("ann", "Ann", 0, 30, 5);
        near("ben", "Ben", 0, 31, 5);
        // Ann and ben already like me, so each like here is mutual and leads to
        // MatchFoundActivity.
        db().child("likes_user/ann/me").setValue("1");
        db().child("likes_user/ben/me").setValue("1");
        HomeFragmentActivity activity = home();
        MatchFoundActivity found = like(activity);
        assertTrue(((TextView) found.findViewById(R.id.like_each_other_tv)).getText().toString().contains("Ann"));
        assertNotNull(((ImageView) found.findViewById(R.id.user1_iv)).getDrawable());
        assertNotNull(((ImageView) found.findViewById(R.id.user2_iv)).getDrawable());
        // Keep discovering closes the match screen, and Ben's card follows.
        found.findViewById(R.id.keep_discover_btn).performClick();
        answer(activity, found);
        assertEquals("Ben, 31", card(activity));
        found = like(activity);
        // Start chatting closes the match screen and opens the chat window.
        found.findViewById(R.id.start_chatting_btn).performClick();
        answer(activity, found);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ChatWindowFragment);
    }

    private static MatchFoundActivity like(HomeFragmentActivity activity) {
        // Robolectric only records the start for a result, so the match screen is built by hand
        // from the recorded intent.
        activity.findViewById(R.id.like_btn).performClick();
        idle();
        Intent match = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MatchFoundActivity.class, match).setup().get();
    }

    private static void answer(HomeFragmentActivity activity, MatchFoundActivity found) {
        // The match screen must have finished. Its result code and intent are delivered back to
        // home by hand, and idle() lets home act on them.
        assertTrue(found.isFinishing());
        shadowOf(activity).receiveResult(found.getIntent(), shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
        idle();
    }

    @Test
    public void roamingGroupsByDistanceAndAstrologyPagesThroughUsers() {
        UserData me = me();
        // Gives view permission for ann, ben and cal, in the same leading-comma form as
        // viewedUser.
        me.setViewPermissionGranted(",ann,ben,cal");
        signIn(me);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // At distances of 0.3, 3 and 50 km, the rows are expected to read "0.5 km", "5 km" and ">
        // 10km".
        near("ann", "Ann", 0, 30, 0.3);
        near("ben", "Ben", 0, 31, 3);
        near("cal", "Cal", 0, 32, 50);
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.roam_btn).performClick();
        idle();
        activity.findViewById(R.id.distance_linear).performClick();
        assertEquals(Arrays.asList("0.5 km Ann", "5 km Ben", "> 10km Cal"), rows(activity));
        activity.findViewById(R.id.astrology_linear).performClick();
        RecyclerView list = activity.findViewById(R.id.astrology_basis_rv);
        // Opening the first astrology row shows a match text. Right then shows Ben, and left
        // returns to the first text.
        list.getChildAt(0).findViewById(R.id.name_tv).performClick();
        idle();
        TextView match = activity.findViewById(R.id.astrology_tv);
        String first = match.getText().toString();
        activity.findViewById(R.id.right_icon).performClick();
        assertTrue(match.getText().toString().contains("Ben"));
        activity.findViewById(R.id.left_icon).performClick();
        assertEquals(first, match.getText().toString());
        activity.findViewById(R.id.view_profile_btn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof FriendProfileFragment);
    }

    @Test
    public void leavingRoamingBeforeTheUsersArriveClosesTheLoadingDialogAndItsQuery() {
        signIn(me());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        near("ann", "Ann", 0, 30, 0.3);
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.roam_btn).performClick();
        // Runs the child fragment transaction at once, so the roaming screen starts and shows its
        // loading dialog before idle() delivers any query result.
        HomeFragment.getInstance().getChildFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Leaving for discover must dismiss the loading dialog.
        activity.findViewById(R.id.discover_btn).performClick();
        HomeFragment.getInstance().getChildFragmentManager().executePendingTransactions();
        assertFalse(loading.isShowing());
        // Idling lets any pending results arrive; the static usersList must still be empty.
        idle();
        assertTrue(AstrologyRoamingFragment.usersList.isEmpty());
    }

    private static ArrayList<String> rows(HomeFragmentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.astrology_basis_rv);
        // Measuring and laying out the list at 480 by 4000 pixels attaches every row. Each row
        // then gives its distance and name, such as "5 km Ben".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.distance_tv)).getText() + " " + ((TextView) row.findViewById(R.id.name_tv)).getText());
        }
        return rows;
    }
}
