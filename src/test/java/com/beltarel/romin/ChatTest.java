/*
 * Robolectric tests of the chat list and chat window for a signed-in alice. The setup seeds the
 * chat cache with one chat with bob and one with carol, opens home and switches to the chat list.
 * Each test then drives that list or the chat screen through clicks, touch sequences and dialogs.
 * Assertions read back the list rows, the chat cache through DataCache, shared preferences and
 * database nodes from db(). Tests that send pushes point the romin.fcm.url system property at
 * another endpoint and put the previous value back in a finally block.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltarel.romin.model.ChatData;
import com.beltarel.romin.model.SuspectUser;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.webservice.RominFirebaseAPI;
import com.beltarel.romin.webservice.ServerListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Alice's chats with Bob and Carol, kept in the chat cache. */
public class ChatTest extends RominTestBase {
    private UserData bob, carol;
    private HomeFragmentActivity activity;
    private RecyclerView list;

    @Before
    public void aliceChatsWithBobAndCarol() {
        signIn(user("alice", "Alice", 1, "01/02/1995"));
        bob = user("bob", "Bob", 0, "15/07/1993");
        carol = user("carol", "Carol", 0, "20/03/1994");
        // Two separate writes, each of a one-element mutable list. The tests expect both chats to
        // be listed afterwards: carol's, whose last argument is 2, above bob's with 1.
        DataCache.writeChats(app, new ArrayList<>(Collections.singletonList(new ChatData("bob", "alice", "Bob", "Alice", "hello Alice", "TEXT", 1))));
        DataCache.writeChats(app, new ArrayList<>(Collections.singletonList(new ChatData("alice", "carol", "Alice", "Carol", "hi Carol", "TEXT", 2))));
        activity = home();
        // Switching to the chat list posts work to the main looper, so idle() runs it before the
        // RecyclerView is looked up and read.
        activity.findViewById(R.id.chat_btn).performClick();
        idle();
        list = activity.findViewById(R.id.list_profile_rc);
    }

    /**
     * Collects the name text of each row currently attached to the RecyclerView, top to bottom. It
     * reflects what the screen shows, so a search with no match gives an empty list.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_tv)).getText().toString());
        }
        return names;
    }

    /** A finger moving along the row from x1 to x2: a tap when they are equal, else a fling. */
    private static void touch(View row, float x1, float x2) {
        // All three events share the down time t, and the move lands halfway. For x1 400 and x2 50
        // it passes x 225, while equal values give a tap with no horizontal travel.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 10, 0));
        // Lets the handlers posted by the gesture run before the caller checks the row.
        idle();
    }

    private void report(UserData user, int reason) {
        // The dialog is taken as the latest shown, so this lookup must follow the show call
        // directly. The radio button whose id is reason is then checked and the form submitted.
        activity.showMessageChattingUnmatchedDialog(user, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(reason)).setChecked(true);
        dialog.findViewById(R.id.message_submit_btn).performClick();
        idle();
    }

    @Test
    public void chatListSearchesBookmarksSwipesAndDeletes() {
        // Carol's chat, with the larger last argument, is listed first, and its row shows her last
        // message.
        assertEquals(Arrays.asList("Carol", "Bob"), rows());
        assertEquals("hi Carol", ((TextView) list.getChildAt(0).findViewById(R.id.recent_message_tv)).getText().toString());
        SearchView search = activity.findViewById(R.id.search_view);
        // The query "bo" leaves only bob. The empty query afterwards restores both rows for the
        // steps below.
        search.setQuery("bo", false);
        idle();
        assertEquals(Collections.singletonList("Bob"), rows());
        search.setQuery("", false);
        idle();

        // Row 1 is bob. Bookmarking him stores his uid under the per-user preference key
        // CHATS_BOOKMARK_alice and moves his row to the top.
        list.getChildAt(1).findViewById(R.id.fav_btn).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("CHATS_BOOKMARK_alice", "").contains("bob"));
        assertEquals(Arrays.asList("Bob", "Carol"), rows());

        View carolRow = list.getChildAt(1);
        // A leftward drag from x 400 to 50 on carol's row. A right margin of 0 on the delete
        // layout shows it is fully revealed before it is clicked.
        touch(carolRow, 400, 50);
        assertEquals(0, ((RelativeLayout.LayoutParams) carolRow.findViewById(R.id.delete_layout).getLayoutParams()).rightMargin);
        carolRow.findViewById(R.id.delete_layout).performClick();
        idle();
        assertEquals(Collections.singletonList("Bob"), rows());
        // Deleting the row must also remove carol's entry from the cached chats, not only the row.
        assertFalse(DataCache.readChats(app, "alice").containsKey("carol"));
    }

    @Test
    public void unmatchingAndDeletingAChatKeptAsAPlainMapLeavesNoOldTextOrRow() {
        // Rewrites alice's cache file as a plain HashMap copy, so the unmatch and delete steps
        // below run against a map of that exact type.
        DataCache.writeFile(app, "CHATS_alice", new HashMap<>(DataCache.readChats(app, "alice")));
        // Reporting carol with no reason must drop her chat from the cache.
        report(carol, R.id.no_reason_rbtn);
        assertFalse(DataCache.readChats(app, "alice").containsKey("carol"));
        // Row 1 is still bob, and bookmarking him reorders the list. The test expects carol's row
        // to remain, but with an empty last-message text.
        list.getChildAt(1).findViewById(R.id.fav_btn).performClick();
        idle();
        assertEquals(Arrays.asList("Bob", "Carol"), rows());
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.recent_message_tv)).getText().toString());

        // After carol's row is deleted, a search for "c" must find nothing at all.
        list.getChildAt(1).findViewById(R.id.delete_layout).performClick();
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("c", false);
        idle();
        assertEquals(Collections.emptyList(), rows());
    }

    @Test
    public void messageReachesTheReceiverAndTheReportDialogUnmatches() throws Exception {
        // Subscribes this device to bob's topic, whose name is "R" plus the uid, before sending.
        // The test then waits for the message to appear in bob's cache.
        FirebaseMessaging.getInstance().subscribeToTopic("Rbob");
        // A tap on row 1, bob's chat, with the same start and end x, opens the chat window with
        // his name in the header.
        touch(list.getChildAt(1), 30, 30);
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.profile_name_tv)).getText().toString());
        ((TextView) activity.findViewById(R.id.type_message_tv)).setText("How are you?");
        activity.findViewById(R.id.send_btn).performClick();
        // Delivery is asynchronous, so waitFor polls the cache until bob's chats hold an entry for
        // alice.
        waitFor(() -> DataCache.readChats(app, "bob").containsKey("alice"));
        assertEquals("How are you?", DataCache.readChats(app, "bob").get("alice").get(0).getMessage());
        assertEquals(1, ((Map<?, ?>) DataCache.readFile(app, "CHATS_UNREAD_MESSAGES_LIST_bob")).size());
        // The chat window should show two messages: the cached "hello Alice" and the one just
        // sent.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.chat_recycle)).getChildCount() == 2);

        activity.findViewById(R.id.block_iv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.i_changed_my_mind_rbtn)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.inappropriate_rbtn)).setChecked(true);
        dialog.findViewById(R.id.message_submit_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.changed_mind), value(db().child("unmatch_user/alice/bob/reason")));
        assertEquals(1L, value(db().child("INAPPROPRIATE_MESSAGE/bob/alice/what")));
        assertFalse(DataCache.readChats(app, "alice").containsKey("bob"));
    }

    @Test
    public void quickSendsKeepTheirOwnTextAndARejectedPushIsReportedAsFailed() throws Exception {
        // Port 0 lets the system choose a free loopback port. The handler answers every request
        // with 401, and a length of -1 means no response body.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        rejecting.createContext("/fcm/send", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        rejecting.start();
        // The current endpoint is saved so the finally block can put it back.
        String url = System.getProperty("romin.fcm.url");
        System.setProperty("romin.fcm.url", "http://127.0.0.1:" + rejecting.getAddress().getPort() + "/fcm/send");
        final AtomicReference<String> outcome = new AtomicReference<>();
        try {
            // Calls the push API directly. The listener records which callback fires, and the 401
            // must lead to onFailed.
            RominFirebaseAPI.getInstance().sendMessage("Hi", "message_notification", "bob", "Bob", new ServerListener() {
                public void onSuccess() {
                    outcome.set("sent");
                }

                public void onFailed(String message) {
                    outcome.set("failed");
                }
            });
            // The reply arrives asynchronously. The finally block restores the property and stops
            // the server even if this wait fails.
            waitFor(() -> outcome.get() != null);
        } finally {
            System.setProperty("romin.fcm.url", url);
            rejecting.stop(0);
        }
        assertEquals("failed", outcome.get());

        // Two sends before either task builds its request.
        FirebaseMessaging.getInstance().subscribeToTopic("Rbob");
        touch(list.getChildAt(1), 30, 30);
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are collected instead of run, so both clicks happen before either task builds
        // its request. Each send must still keep its own text although the field is overwritten
        // between the clicks.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        for (String text : Arrays.asList("one", "two")) {
            ((TextView) activity.findViewById(R.id.type_message_tv)).setText(text);
            activity.findViewById(R.id.send_btn).performClick();
        }
        // The queued tasks run here in click order.
        for (Runnable task : tasks) {
            task.run();
        }
        waitFor(() -> DataCache.readChats(app, "bob").containsKey("alice") && DataCache.readChats(app, "bob").get("alice").size() == 2);
        List<String> received = new ArrayList<>();
        for (ChatData chat : DataCache.readChats(app, "bob").get("alice")) {
            received.add(chat.getMessage());
        }
        // Sorting removes arrival order from the check; only the two texts are compared.
        Collections.sort(received);
        assertEquals(Arrays.asList("one", "two"), received);
    }

    @Test
    public void aMessageThatCannotBeSentStaysInTheFieldAndTheErrorShows() throws Exception {
        String endpoint = System.getProperty("romin.fcm.url");
        // Points pushes at port 1 on the loopback address, and the test expects this send to fail
        // with a toast.
        System.setProperty("romin.fcm.url", "http://127.0.0.1:1/fcm/send");
        try {
            touch(list.getChildAt(1), 30, 30);
            TextView field = activity.findViewById(R.id.type_message_tv);
            field.setText("How are you?");
            activity.findViewById(R.id.send_btn).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // On failure the typed text stays in the field. The chat holds only the one cached
            // message from bob, so the unsent one was not added.
            assertEquals("How are you?", field.getText().toString());
            assertEquals(1, ((RecyclerView) activity.findViewById(R.id.chat_recycle)).getAdapter().getItemCount());
        } finally {
            System.setProperty("romin.fcm.url", endpoint);
        }
    }

    @Test
    public void twoReportsDoNothingTheThirdBlocksTheUserOrMarksTheProfileFake() {
        // One earlier report of bob by carol is seeded. Alice's report makes two, and the test
        // expects bob to stay in users and not be blocked.
        db().child("INAPPROPRIATE_MESSAGE/bob/carol").setValue(new SuspectUser("1", 1));
        report(bob, R.id.inappropriate_rbtn);
        assertNotNull(value(db().child("users/bob")));
        assertNull(value(db().child("BLOCKED_USER/bob")));
        // A third reporter, dave, is seeded. After alice's second submit, users/bob is gone and
        // BLOCKED_USER/bob/uid holds "bob".
        db().child("INAPPROPRIATE_MESSAGE/bob/dave").setValue(new SuspectUser("1", 1));
        report(bob, R.id.inappropriate_rbtn);
        assertNull(value(db().child("users/bob")));
        assertEquals("bob", value(db().child("BLOCKED_USER/bob/uid")));

        // Two earlier fake-profile reports on carol, then alice's report with the fake reason. The
        // third report sets users/carol/fakeProfile to true.
        db().child("FAKE_PROFILE/carol/bob").setValue(new SuspectUser("1", 2));
        db().child("FAKE_PROFILE/carol/dave").setValue(new SuspectUser("1", 2));
        report(carol, R.id.fake_rbtn);
        assertEquals(true, value(db().child("users/carol/fakeProfile")));
    }
}
