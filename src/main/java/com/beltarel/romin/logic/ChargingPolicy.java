/*
 * Applies time-based allowances to the user held by RominApplication: a heart reward once per
 * calendar day on login, and a 12-hour refill of the pending like and boom counts. Each change
 * mutates that UserData object and writes the whole object to Firebase under users/<uid>; most
 * paths also store it back in the application. The static context is replaced on every getInstance
 * call. It is cast to HomeFragmentActivity to show notices, so the latest caller must be that
 * activity whenever a reset lands just past a period boundary.
 */
package com.beltarel.romin.logic;

import android.content.Context;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

public class ChargingPolicy {

    private static ChargingPolicy ourInstance = null;
    private static Context context = null;


    public static ChargingPolicy getInstance(Context appContext) {
        context = appContext;
        if (ourInstance == null) {
            ourInstance = new ChargingPolicy();
        }
        return ourInstance;
    }

    private ChargingPolicy() {
    }

    /**
     * Days are compared by year and day-of-year in the device's default time zone. A stored time
     * of 0 reads as 1970 and counts as an earlier day.
     */
    public void updateLogin() {
        final UserData currentUser = RominApplication.getInstance().getCurrentUser();
        // check when was the last login
        long loggedTime = currentUser.getLastLoginTime();
        Calendar loggedTimeCalendar = Calendar.getInstance();
        loggedTimeCalendar.setTimeInMillis(loggedTime);
        Calendar currentTimeCalendar = Calendar.getInstance();

        if (loggedTimeCalendar.get(Calendar.YEAR) < currentTimeCalendar.get(Calendar.YEAR) ||
                (loggedTimeCalendar.get(Calendar.YEAR) == currentTimeCalendar.get(Calendar.YEAR) &&
                loggedTimeCalendar.get(Calendar.DAY_OF_YEAR) < currentTimeCalendar.get(Calendar.DAY_OF_YEAR))) {
            // read login free gift
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("Charging").child("free").child("login_reward");
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Defaults to one heart. If the stored value is missing, getValue returns null
                    // and unboxing throws; the catch then keeps this default.
                    int heart = 1;
                    try {
                        heart = dataSnapshot.getValue(Integer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int heartsRemaining = currentUser.getNumberOfHeartsRemaining();
                    heartsRemaining += heart;
                    currentUser.setNumberOfHeartsRemaining(heartsRemaining);
                    // The login time only advances once the reward read completes. If the read is
                    // cancelled, no reward is given and the old time remains, so the next call
                    // tries again.
                    currentUser.setLastLoginTime(Calendar.getInstance().getTimeInMillis());
                    FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
                    RominApplication.getInstance().setCurrentUser(currentUser);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            // Reads the reward once; the callback runs later, after updateLogin has returned.
            mPostReference.addListenerForSingleValueEvent(postListener);
        } else {
            // update the login time to today's time
            currentUser.setLastLoginTime(Calendar.getInstance().getTimeInMillis());
            // On a same-day login only the timestamp moves forward; no reward is added.
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
        }
    }

    /**
     * The period is 12 hours (43,200,000 ms, which fits in an int). Reset times stay on a grid of
     * 12-hour steps from the first stored time. When at least one period has passed, the elapsed
     * time modulo 12 hours is subtracted from now. Example: last reset at T and now T+30h give a
     * remainder of 6h, so the new reset time is T+24h. The counts are refilled once, however many
     * periods were skipped.
     */
    public void resetLikeAndBoomCount() {
        UserData currentUser = RominApplication.getInstance().getCurrentUser();
        long likesResetTime = currentUser.getLikesLastResetTime();
        Calendar likesResetTimeCaledar = Calendar.getInstance();
        likesResetTimeCaledar.setTimeInMillis(likesResetTime);
        // A stored 0 means no reset has happened yet, so the grid starts at now and 50 likes are
        // granted.
        if (likesResetTimeCaledar.getTimeInMillis() == 0) {
            currentUser.setLikesLastResetTime(Calendar.getInstance().getTimeInMillis());
            currentUser.setPerPendingLikes(50);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            RominApplication.getInstance().setCurrentUser(currentUser);
        } else if (Calendar.getInstance().getTimeInMillis() - likesResetTimeCaledar.getTimeInMillis() >= 1000 * 60 * 60 * 12) {
            // like reset should work
            long likesReset = (Calendar.getInstance().getTimeInMillis() - likesResetTimeCaledar.getTimeInMillis()) % (1000 * 60 * 60 * 12);
            // The toast is shown only within 2 minutes past a grid boundary; context must then be
            // a HomeFragmentActivity, or the cast throws ClassCastException.
            if (likesReset <= 1000 * 60 * 2) { // allow 2 minutes after
                ((HomeFragmentActivity) context).showLikeLimitationResetToast();
            }
            currentUser.setLikesLastResetTime(Calendar.getInstance().getTimeInMillis() - likesReset);
            currentUser.setPerPendingLikes(50);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            RominApplication.getInstance().setCurrentUser(currentUser);
        }

        // The boom check runs after the like check on the same UserData object, so when both
        // reset, the user is written to Firebase twice.
        long boomResetTime = currentUser.getBoomLastResetTime();
        Calendar boomResetTimeCalendar = Calendar.getInstance();
        boomResetTimeCalendar.setTimeInMillis(boomResetTime);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // First-time boom setup only records the time; the pending boom count is left unchanged.
        if (boomResetTimeCalendar.getTimeInMillis() == 0) {
            currentUser.setBoomLastResetTime(currentTime);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            RominApplication.getInstance().setCurrentUser(currentUser);
        } else if (boomResetTimeCalendar.getTimeInMillis() != 0 &&
                currentTime - boomResetTimeCalendar.getTimeInMillis() >= 1000 * 60 * 60 * 12) {
            // boom reset should work
            long boomReset = (currentTime - boomResetTimeCalendar.getTimeInMillis()) % (1000 * 60 * 60 * 12);
            currentUser.setBoomLastResetTime(currentTime - boomReset);
            currentUser.setPerPendingBoom(1);
            // The boom notice needs the call to land within one second after a boundary, and it
            // uses the same cast as the like toast.
            if (boomReset <= 1000) { // allow 1 second after
                ((HomeFragmentActivity) context).showProfileBoomMessage();
            }
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            RominApplication.getInstance().setCurrentUser(currentUser);
        }
    }
}
