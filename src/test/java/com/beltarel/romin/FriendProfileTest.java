/*
 * Checks what Alice sees on Bob's profile, opened from the liked strip of her messages tab. The
 * @Before step records Bob's like of Alice under both likes_user and liked_by_user.
 * openBobsProfile then signs Alice in with a chosen heart count, taps the first liked user and
 * confirms the dialog that appears. The tests check the stored-photo slideshow, the sign,
 * Instagram photos from a loopback HTTP server, and what a like or a lack of hearts leads to.
 * bobsInstagram must run before the profile opens, so that the system property and Bob's stored
 * token are in place when the screen reads them.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarel.romin.fragments.HeartRefillDetailsFragment;
import com.beltarel.romin.model.UserData;
import com.google.firebase.storage.FirebaseStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;

/** Bob liked Alice; she opens his profile from the liked strip of her messages tab. */
public class FriendProfileTest extends RominTestBase {
    private UserData alice, bob;

    @Before
    public void bobLikedAlice() {
        // A zero daily reward keeps the heart counts in the tests exact when home opens (HomeTest
        // shows a reward of 5 landing in numberOfHeartsRemaining).
        db().child("Charging/free/login_reward").setValue(0);
        alice = user("alice", "Alice", 1, "01/02/1995");
        bob = user("bob", "Bob Smith", 0, "15/07/1993");
        // The like is written in both directions as a current-time string; LikesTest shows that
        // likes older than 72 hours are expired on sign-in, so a fresh time keeps this one.
        db().child("likes_user/bob/alice").setValue(System.currentTimeMillis() + "");
        db().child("liked_by_user/alice/bob").setValue(System.currentTimeMillis() + "");
    }

    /**
     * Both values are set on the UserData before signIn, so they are in place when the home screen
     * starts.
     */
    private HomeFragmentActivity openBobsProfile(int hearts) {
        alice.setNumberOfHeartsRemaining(hearts);
        alice.setPerPendingLikes(50);
        signIn(alice);
        HomeFragmentActivity activity = home();
        // Clears activities started while home came up, so a later getNextStartedActivity sees
        // only the start caused by the like.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.chat_btn).performClick();
        idle();
        ((ViewGroup) activity.findViewById(R.id.likes_users_layout)).getChildAt(0).findViewById(R.id.name_tv).performClick();
        idle();
        // Confirms the dialog shown on tapping; with one heart this spends it, so the count goes
        // from 1 to 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.okay_btn).performClick();
        idle();
        return activity;
    }

    /** Bob has an Instagram token, and a local Instagram API serves that many photos of his. */
    private HttpServer bobsInstagram(int photos) throws IOException {
        // Port 0 lets the system choose a free port, which is read back below through
        // getAddress().getPort().
        HttpServer instagram = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        instagram.createContext("/v1/users/self/media/recent", exchange -> {
            String photo = "{\"images\":{\"standard_resolution\":{\"url\":\"file:///ig.png\"}}}";
            // For photos = 2 the body is {"data":[photo,photo]}; for 0 it is {"data":[]}.
            byte[] body = ("{\"data\":[" + String.join(",", Collections.nCopies(photos, photo)) + "]}").getBytes();
            // The exact body length goes in the headers before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        instagram.start();
        System.setProperty("romin.instagram.url", "http://127.0.0.1:" + instagram.getAddress().getPort());
        bob.setInstagramToken("token");
        // Stores Bob again so that the token set on the line above reaches the database.
        db().child("users/bob").setValue(bob);
        return instagram;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void oneHeartShowsPhotosDetailsAndInstagramAndALikeMakesAMatch() throws Exception {
        HttpServer instagram = bobsInstagram(1);
        // Two stored images give the slideshow adapter its count of 2.
        FirebaseStorage.getInstance().getReference().child("images/bob_0.png").putBytes(new byte[]{1});
        FirebaseStorage.getInstance().getReference().child("images/bob_1.png").putBytes(new byte[]{2});

        final HomeFragmentActivity activity = openBobsProfile(1);
        assertEquals(0L, value(db().child("users/alice/numberOfHeartsRemaining")));
        // The display name "Bob Smith" shows as the first name followed by ", ".
        assertTrue(text(activity.getWindow().getDecorView(), R.id.name_tv).startsWith("Bob, "));
        assertEquals("Cancer", text(activity.getWindow().getDecorView(), R.id.astrology_tv));
        ViewPager photos = activity.findViewById(R.id.viewPager);
        assertEquals(2, photos.getAdapter().getCount());
        // Seven seconds on the main looper move the slideshow from photo 0 to photo 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, photos.getCurrentItem());
        // Polled with waitFor because the Instagram fetch goes over a real HTTP socket and doesn't
        // finish when the looper idles.
        waitFor(() -> activity.findViewById(R.id.instagram_photos_layout).getVisibility() == View.VISIBLE);
        assertEquals("Instagram photos (1)", text(activity.getWindow().getDecorView(), R.id.instagram_photos_title));
        instagram.stop(0);

        activity.findViewById(R.id.like_btn).performClick();
        idle();
        // Bob already likes Alice, so her like makes a match and MatchFoundActivity is the next
        // activity started.
        assertNotNull(value(db().child("likes_user/alice/bob")));
        assertEquals(MatchFoundActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tenInstagramPhotosFillTwoPagesOfSix() throws Exception {
        // With pages of six, ten photos give 6 on page one and 10 − 6 = 4 on page two, so
        // photo_4_iv has a bitmap and photo_5_iv does not.
        HttpServer instagram = bobsInstagram(10);
        final HomeFragmentActivity activity = openBobsProfile(1);
        waitFor(() -> activity.findViewById(R.id.instagram_photos_layout).getVisibility() == View.VISIBLE);
        instagram.stop(0);
        ViewPager pages = activity.findViewById(R.id.instagram_vp);
        assertEquals(2, pages.getAdapter().getCount());
        // instantiateItem builds the second page directly, without swiping to it.
        View second = (View) pages.getAdapter().instantiateItem(pages, 1);
        assertNotNull(((BitmapDrawable) ((ImageView) second.findViewById(R.id.photo_4_iv)).getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) ((ImageView) second.findViewById(R.id.photo_5_iv)).getDrawable()).getBitmap());
    }

    @Test
    public void nextAndPreviousPageThroughTheLikedUsersWithTheirOwnPhotosAndClosingStopsTheSlideshow() {
        user("carol", "Carol", 0, "20/03/1994");
        // Alice's likes of Bob and Carol are set up here, and this test taps the strip without the
        // okay-dialog step that openBobsProfile uses.
        db().child("likes_user/alice/bob").setValue(System.currentTimeMillis() + "");
        db().child("likes_user/alice/carol").setValue(System.currentTimeMillis() + "");
        for (String photo : new String[]{"bob_0", "bob_1", "carol_0", "carol_1"}) {
            FirebaseStorage.getInstance().getReference().child("images/" + photo + ".png").putBytes(new byte[]{1});
        }
        signIn(alice);
        HomeFragmentActivity activity = home();
        activity.findViewById(R.id.chat_btn).performClick();
        idle();
        ((ViewGroup) activity.findViewById(R.id.likes_users_layout)).getChildAt(0).findViewById(R.id.name_tv).performClick();
        idle();
        ViewPager photos = activity.findViewById(R.id.viewPager);
        View next = activity.findViewById(R.id.next_btn);
        // A quick next and back: the first profile's photo download is still under way.
        next.performClick();
        activity.findViewById(R.id.previous_btn).performClick();
        idle();
        // After next and then previous, the first profile again shows its own two photos.
        assertEquals(2, photos.getAdapter().getCount());
        next.performClick();
        idle();
        // Next is disabled on the second and last liked profile.
        assertFalse(next.isEnabled());

        activity.findViewById(R.id.close_btn).performClick();
        idle();
        int shown = photos.getCurrentItem();
        // Ten one-second ticks leave the current photo unchanged, so closing has stopped the
        // slideshow.
        for (int second = 0; second < 10; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown, photos.getCurrentItem());
        }
    }

    @Test
    public void withoutHeartsTheDoubleHeartDialogLeadsToHeartRefill() {
        // With zero hearts, the latest dialog after the okay click offers i_want_btn.
        HomeFragmentActivity activity = openBobsProfile(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.i_want_btn).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HeartRefillDetailsFragment);
    }
}
