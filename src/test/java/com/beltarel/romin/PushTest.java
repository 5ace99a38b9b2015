/*
 * Drives push messages into the app over HTTP and checks what it does with each one. Each test
 * starts with Alice signed in, Bob stored as a user, and Alice subscribed to her topic. The push
 * helper posts a JSON message to the address in the romin.fcm.url property and then runs the main
 * looper. Assertions then read posted notifications from the shadow manager, stored chats,
 * database values and the screens that notification intents open.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.beltarel.romin.util.DataCache;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Push messages reaching Alice's device through the FCM stand-in, and what the push handler makes of them. */
public class PushTest extends RominTestBase {
    private ShadowNotificationManager notifications;

    @Before
    public void signInAlice() {
        signIn(user("alice", "Alice", 1, "01/02/1995"));
        user("bob", "Bob", 0, "15/07/1993");
        // push addresses every message to /topics/Ralice, which matches this subscription.
        FirebaseMessaging.getInstance().subscribeToTopic("Ralice");
        // The shadow records each notification the app posts, so tests can look it up later by tag
        // and id.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sends a push to Alice as the server would; single quotes stand for double ones. */
    private static void push(String payload) throws Exception {
        // For example, push("'notification':{'body':'x'}") sends
        // {"to":"/topics/Ralice","notification":{"body":"x"}}.
        String body = ("{'to':'/topics/Ralice'," + payload + "}").replace('\'', '"');
        // The call runs synchronously and its response is closed unread; idle() then runs whatever
        // delivery posted to the main looper before the caller asserts.
        new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("romin.fcm.url"))
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().close();
        idle();
    }

    private static void pushFromBob(String type, String message) throws Exception {
        push("'data':{'type':'" + type + "','message':'" + message + "','sender_id':'bob','sender_name':'Bob','receiver_id':'alice'}");
    }

    private static String text(Notification notification) {
        // A notification that has no text makes this throw a NullPointerException rather than
        // return null.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void chatMessageIsStoredCountedNotifiedAndItsNotificationOpensTheChat() throws Exception {
        HomeFragmentActivity activity = home();
        // The chat list is already on screen when Bob's message arrives, so its unread count has
        // to update in place.
        activity.findViewById(R.id.chat_btn).performClick();
        idle();
        pushFromBob("message_notification", "Hi Alice");
        // Chats are cached per receiver ("alice") and keyed by sender id ("bob"); Bob's first
        // entry must hold the pushed text.
        assertEquals("Hi Alice", DataCache.readChats(app, "alice").get("bob").get(0).getMessage());
        RecyclerView chats = activity.findViewById(R.id.list_profile_rc);
        assertEquals("1", ((TextView) chats.getChildAt(0).findViewById(R.id.count_tv)).getText().toString());
        // A later message from Carol leaves Bob's notification opening Bob's chat.
        push("'data':{'type':'message_notification','message':'Hi','sender_id':'carol','sender_name':'Carol','receiver_id':'alice'}");

        // Chat notifications are tagged with the sender id, so Carol's later one under the same id
        // 101 does not replace Bob's.
        Notification notification = notifications.getNotification("bob", 101);
        assertEquals("Hi Alice", text(notification));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // With SINGLE_TOP set, the intent reaches the running home activity through newIntent
        // instead of starting a new one.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        home.newIntent(open);
        idle();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.profile_name_tv)).getText().toString());
    }

    @Test
    public void plainNotificationShowsItsTextAndReferralRewardsAndOpensTheProfileTab() throws Exception {
        HomeFragmentActivity activity = home();
        push("'notification':{'body':'Welcome to Romin'}");
        // The untagged lookup finds the plain notification under id 102.
        assertEquals("Welcome to Romin", text(notifications.getNotification(102)));

        // The heart count is read before the referral, so the check below does not depend on the
        // starting value.
        long hearts = (Long) value(db().child("users/alice/numberOfHeartsRemaining"));
        pushFromBob("referral_notification", "Bob joined through your invitation");
        assertEquals(hearts + 10, value(db().child("users/alice/numberOfHeartsRemaining")));
        // The referral is looked up under the same untagged id 102 as the welcome message.
        Notification notification = notifications.getNotification(102);
        assertEquals("Bob joined through your invitation", text(notification));
        home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        idle();
        // heart_count_tv exists only if the intent switched home to the profile tab.
        assertNotNull(activity.findViewById(R.id.heart_count_tv));
    }

    @Test
    public void whoLikedNotificationWaitsForTheChosenNumberOfLikes() throws Exception {
        pushFromBob("who_liked_notification", "Bob liked you");
        // With no likes setting stored, the first like already notifies.
        assertEquals(1, notifications.size());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("alice_likes_user", 2).commit();
        // With the setting at 2, the loop's nine pushes (i = 1 to 9) must show nothing and the
        // next one must show exactly one.
        for (int i = 1; i < 10; i++) {
            pushFromBob("who_liked_notification", "Bob liked you");
        }
        assertEquals(0, notifications.size());
        pushFromBob("who_liked_notification", "Bob liked you");
        assertEquals(1, notifications.size());
    }
}
