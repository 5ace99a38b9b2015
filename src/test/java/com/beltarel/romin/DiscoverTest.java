package com.beltarel.romin;

import static com.beltarel.romin.HomeTest.dialogShows;
import static com.beltarel.romin.HomeTest.openHome;
import static com.beltarel.romin.HomeTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarel.romin.fragments.FriendProfileFragment;
import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.model.UserData;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** Jobs 10-12: discover, match found, roaming and astrology; the discover filters and the like and heart limits. */
public class DiscoverTest extends RominTestBase {
    @Before
    public void firstTab() {
        HomeFragment.lastIndex = 0;
    }

    @After
    public void tearDown() {
        HomeTest.closeHome();
    }

    private static String born(int age) {
        return "01/01/" + (Calendar.getInstance().get(Calendar.YEAR) - age);
    }

    /** A user km kilometres north of 48 N 11 E, in users/<uid> and geo_fire. */
    private static UserData near(String uid, String name, int genderCode, int age, double km) {
        UserData user = user(uid, name, genderCode, born(age));
        user.setCurrentLat(48 + km / 111.2);
        user.setCurrentLng(11);
        db().child("users").child(uid).setValue(user);
        new GeoFire(db().child("geo_fire")).setLocation(uid, new GeoLocation(user.getCurrentLat(), 11));
        return user;
    }

    private static UserData me() {
        UserData me = near("me", "Mia", 1, 30, 0);
        me.setPerPendingLikes(50);
        me.setLikesLastResetTime(System.currentTimeMillis());
        me.setLastLoginTime(System.currentTimeMillis());
        return me;
    }

    private static String card(HomeFragmentActivity activity) {
        ViewGroup card = activity.findViewById(R.id.current_user_layout);
        return ((TextView) card.getChildAt(card.getChildCount() - 1).findViewById(R.id.name_tv)).getText().toString();
    }

    private static void swipe(HomeFragmentActivity activity, float by) {
        View card = activity.findViewById(R.id.current_user_layout);
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150 + by, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150 + by, 100, 0));
    }

    /** Waits for the push to be shown on the receiver's phone (signed in on this device meanwhile). */
    private static void pushReaches(UserData receiver, final String text) throws Exception {
        UserData sender = RominApplication.getInstance().getCurrentUser();
        signIn(receiver);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                NotificationManager manager = (NotificationManager) RominApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(manager).getAllNotifications()) {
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
        me.setNumberOfHeartsRemaining(1);
        signIn(me);
        UserData ann = near("ann", "Ann", 0, 30, 5);
        near("ben", "Ben", 0, 31, 5);
        near("cal", "Cal", 0, 32, 5);
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("Rann");
        HomeFragmentActivity activity = openHome();
        assertEquals("Ann, 30", card(activity));
        swipe(activity, 200);
        pushReaches(ann, "Mia");
        assertNotNull(read("likes_user/me/ann"));
        assertNotNull(read("liked_by_user/ann/me"));
        assertEquals("Ben, 31", card(activity));
        activity.findViewById(R.id.not_interested_btn).performClick();
        assertNotNull(read("unmatch_user/me/ben"));
        assertEquals("Cal, 32", card(activity));
        swipe(activity, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okay_btn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof FriendProfileFragment);
        assertEquals(0L, read("users/me/numberOfHeartsRemaining"));
    }
}
