/*
 * Checks the likes screen and the 72-hour expiry of likes. Alice is placed in Paris in @Before.
 * userAt stores other users at a chosen latitude and last-login time. like() writes a like under
 * both likes_user and liked_by_user, with a timestamp string. The first test reads the two-column
 * rows of users who liked Alice and of users she liked, then switches the sort order through the
 * popup menu. The second test backdates likes past or short of 72 hours and checks which pairs are
 * deleted on sign-in.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beltarel.romin.model.UserData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class LikesTest extends RominTestBase {
    /**
     * One hour in milliseconds, used to backdate likes.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private UserData alice;

    @Before
    public void aliceInParis() {
        alice = user("alice", "Alice", 1, "01/02/1995");
        alice.setCurrentLat(48.85);
        alice.setCurrentLng(2.35);
    }

    /** A user at the given place and last login, stored in users/<uid>. */
    private static void userAt(String uid, String name, double lat, long lastLogin) {
        UserData user = user(uid, name, 0, "15/07/1993");
        user.setCurrentLat(lat);
        user.setCurrentLng(2.35);
        user.setLastLoginTime(lastLogin);
        db().child("users").child(uid).setValue(user);
    }

    private static void like(String from, String to, long time) {
        db().child("likes_user").child(from).child(to).setValue(time + "");
        db().child("liked_by_user").child(to).child(from).setValue(time + "");
    }

    /**
     * Each row holds two users, one in the left_item view and one in the right_item view.
     */
    private static String name(View row, int side) {
        return ((TextView) row.findViewById(side).findViewById(R.id.name_tv)).getText().toString();
    }

    @Test
    public void likesScreenShowsWhoLikedMeSortedByDistanceOrActivityAndWhomILiked() {
        // Carol at latitude 40.0 is far from Alice at 48.85; Dave at 48.9 is near, so the default
        // sort puts Dave before Carol.
        userAt("carol", "Carol", 40.0, 1000);
        userAt("dave", "Dave", 48.9, 2000);
        userAt("erin", "Erin", 48.9, 0);
        like("carol", "alice", System.currentTimeMillis());
        like("dave", "alice", System.currentTimeMillis());
        // Erin is liked by Alice, so she appears in the normal list, not in the list of users who
        // liked Alice.
        like("alice", "erin", System.currentTimeMillis());
        signIn(alice);
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.chat_btn).performClick();
        idle();
        activity.findViewById(R.id.seeall_layout).performClick();
        idle();
        ViewGroup likedMe = activity.findViewById(R.id.blur_2layout_item);
        assertEquals("Dave", name(likedMe.getChildAt(0), R.id.left_item));
        assertEquals("Carol", name(likedMe.getChildAt(0), R.id.right_item));
        assertEquals("Erin", name(((ViewGroup) activity.findViewById(R.id.normal_2layout_item)).getChildAt(0), R.id.left_item));

        activity.findViewById(R.id.sorting_option_rl).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly with item 2, the third menu entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals("Activity", ((TextView) activity.findViewById(R.id.recent_tv)).getText().toString());
        // Sorted by Activity, Carol (lastLogin 1000) comes before Dave (lastLogin 2000).
        assertEquals("Carol", name(likedMe.getChildAt(0), R.id.left_item));
    }

    @Test
    public void likesOlderThan72HoursExpireInBothDirections() {
        userAt("bob", "Bob", 48.9, 0);
        userAt("carol", "Carol", 48.9, 0);
        userAt("dave", "Dave", 48.9, 0);
        // 73 hours is past the 72-hour limit and 71 hours is inside it, so Bob's pair goes and
        // Carol's stays.
        like("alice", "bob", System.currentTimeMillis() - 73 * HOUR);
        like("alice", "carol", System.currentTimeMillis() - 71 * HOUR);
        // Expiry also applies to likes Alice received: Dave's like is deleted in both directions.
        like("dave", "alice", System.currentTimeMillis() - 73 * HOUR);
        // Bob is also removed from this comma-separated viewedUser list when his like expires.
        alice.setViewedUser(",bob,carol");
        signIn(alice);
        home();
        assertNull(value(db().child("likes_user/alice/bob")));
        assertNull(value(db().child("liked_by_user/bob/alice")));
        assertFalse(((String) value(db().child("users/alice/viewedUser"))).contains("bob"));
        assertNotNull(value(db().child("likes_user/alice/carol")));
        assertNotNull(value(db().child("liked_by_user/carol/alice")));
        assertNull(value(db().child("liked_by_user/alice/dave")));
        assertNull(value(db().child("likes_user/dave/alice")));
    }
}
