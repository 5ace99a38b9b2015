/*
 * Checks the 12-hour reset of likes and boom on the My profile tab. myProfile stores a user whose
 * likes and boom were last reset at a given time, opens a fresh home and switches to the profile
 * tab. stored() then reads the user back. The tests set times just before or just after the
 * 12-hour mark, or several periods after it, and check that likes go to 50 and boom to 1. They
 * also check that the new reset time moves by whole 12-hour steps from the old one and is never
 * taken from the current time.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beltarel.romin.model.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 28: likes and boom come back every 12 hours, seen on my profile. */
public class LikeAndBoomResetTest extends RominTestBase {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    /** Opens my profile for a user whose likes and boom were last reset at the given time. */
    private HomeFragmentActivity myProfile(long lastReset) {
        UserData user = user("u1", "Ann", 1, "01/01/1990");
        user.setPerPendingLikes(3);
        user.setLikesLastResetTime(lastReset);
        user.setBoomLastResetTime(lastReset);
        db().child("users").child("u1").setValue(signIn(user));
        // Closing any earlier home lets a second call in the same test open a new screen that
        // reads the new times.
        closeHome();
        HomeFragmentActivity activity = home();
        // login_btn opens the My profile tab, as HomeTest shows.
        activity.findViewById(R.id.login_btn).performClick();
        idle();
        return activity;
    }

    private static UserData stored() {
        return read(db().child("users").child("u1")).getValue(UserData.class);
    }

    @Test
    public void atTwelveHoursTheBoomDialogAndTheLikeToastShowAndTheCountdownRestarts() throws Exception {
        // Set ten seconds before the 12 hours run out, so the reset happens while the profile is
        // open.
        long lastReset = System.currentTimeMillis() - 12 * HOUR + 10000;
        HomeFragmentActivity activity = myProfile(lastReset); // my profile open as the 12 hours run out
        // Waits on the real wall clock, which idling the Robolectric looper does not advance.
        while (System.currentTimeMillis() < lastReset + 12 * HOUR) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the countdown's next tick
        Dialog boom = ShadowDialog.getLatestDialog();
        assertEquals("Yeah!", ((TextView) boom.findViewById(R.id.positive_btn)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toast_root_layout2).getVisibility());
        assertEquals(50, stored().getPerPendingLikes());
        assertEquals(1, stored().getPerPendingBoom());
        // The new reset time is the old one plus exactly 12 hours, not the time the tick ran.
        assertEquals(lastReset + 12 * HOUR, stored().getBoomLastResetTime());

        boom.findViewById(R.id.positive_btn).performClick();
        activity.findViewById(R.id.count_down_layout).performClick();
        TextView countdown = ShadowDialog.getLatestDialog().findViewById(R.id.count_tv);
        // The countdown starts again from about 12 hours, so the text begins with 11:59:.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("11:59:"));
    }

    @Test
    public void theBoomCountdownDialogClosedByBackStopsTicking() {
        myProfile(System.currentTimeMillis() - HOUR).findViewById(R.id.count_down_layout).performClick();
        assertFalse(stillTicksAfterBack(ShadowDialog.getLatestDialog(), R.id.count_tv));
    }

    @Test
    public void likesAndBoomResetOnlyAfterTwelveHoursAndStayOnTheTwelveHourGrid() {
        // One minute short of 12 hours, so nothing may change.
        long lastReset = System.currentTimeMillis() - 12 * HOUR + 60 * 1000;
        myProfile(lastReset);
        assertEquals(3, stored().getPerPendingLikes());
        assertEquals(0, stored().getPerPendingBoom());
        assertEquals(lastReset, stored().getLikesLastResetTime());
        assertEquals(lastReset, stored().getBoomLastResetTime());

        // 36 hours and 5 minutes ago is three whole periods; the new time is lastReset + 36h, and
        // the 5 leftover minutes count toward the next period.
        lastReset = System.currentTimeMillis() - 36 * HOUR - 5 * 60 * 1000;
        myProfile(lastReset);
        assertEquals(50, stored().getPerPendingLikes());
        assertEquals(1, stored().getPerPendingBoom());
        // The like reset reads the clock twice, so it may land a few milliseconds past the grid.
        assertEquals(lastReset + 36 * HOUR, stored().getLikesLastResetTime(), 1000);
        assertEquals(lastReset + 36 * HOUR, stored().getBoomLastResetTime());
        // A reset applied while opening the profile raises no boom dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
