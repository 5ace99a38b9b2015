/*
 * Drives the home screen's my-profile tab and the screens reached from it under Robolectric. Each
 * test seeds the Firebase database and storage, signs a user in, clicks views, and then checks
 * both the widgets and the values written back to the database. Most tests pass through
 * openMyProfile, which re-saves the user with a fresh login time before signing in; openSettings
 * and openFromSettings add further clicks on top of it. The screen field holds the home activity
 * opened most recently. Mail and SMS invitations are checked against the GreenMail server held by
 * Start and against Robolectric's SMS shadow, so tests that read mail purge the mailbox first.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.beltarel.romin.model.PlaceData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.webservice.RominFirebaseAPI;
import com.beltarel.romin.webservice.ServerListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.internet.MimeMessage;

/**
 * Jobs 18-24, followed from home's my-profile tab: my profile, edit profile, settings, notification
 * settings, other locations, invitations, customer support; and the rules they rest on.
 */
public class ProfileScreensTest extends RominTestBase {
    /**
     * Home activity of the current test, replaced each time openMyProfile or the referral test
     * opens home again; view lookups and started-activity checks all go through it.
     */
    private HomeFragmentActivity screen;

    @Before
    public void publishedVersion() {
        // Publishes version code 1 before each test; the tests that need the update button shown
        // or hidden overwrite it with 99 or null.
        db().child("CurrentVersionCode").setValue(1);
    }

    /** A premium user whose plan the store holds. */
    private UserData premium(UserData user, UserData.PREMIUMTYPE type, String sku) {
        // The store is marked paid before buying, so it holds the subscription for this sku; the
        // plan type is set only on the local object, which the caller must still store, as
        // openMyProfile does.
        setStorePaid(true);
        new BillingService(app).buy(sku, "subs", "");
        // The premium type is stored as its enum ordinal, so the order of PREMIUMTYPE constants is
        // part of the stored data.
        user.setPremiumType(type.ordinal());
        return user;
    }

    /** Signs the user in, opens home and the my-profile tab. */
    private void openMyProfile(UserData me) {
        closeHome();
        me.setLastLoginTime(System.currentTimeMillis());
        // The record, with a login time of now, is written before signIn, so home loads exactly
        // this user state.
        db().child("users").child(me.getUid()).setValue(me);
        signIn(me);
        screen = home();
        // Clicking login_btn is how home switches to the my-profile tab in these tests.
        screen.findViewById(R.id.login_btn).performClick();
        idle();
    }

    private String text(int id) {
        // Reads a TextView on the current screen as a String; a missing id or a view of another
        // type fails with an exception.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsTheUserBadgeHeartsLikedByCountAndBoomCountdown() {
        // The VVIP indicator checked below depends on both the held store subscription and the
        // stored premium type.
        UserData me = premium(user("me", "Ann", 1, "01/01/2000"), UserData.PREMIUMTYPE.VVIP, "romin_vvip_1_month");
        me.setWork("Pilot");
        me.setNumberOfHeartsRemaining(7);
        // Each like entry holds the current time as a string: one single like from a and one
        // double like from b.
        String now = "" + System.currentTimeMillis();
        db().child("liked_by_user").child("me").child("a").setValue(now);
        db().child("double_liked_by_user").child("me").child("b").setValue(now);
        openMyProfile(me);
        // A birthday of 01/01 has always passed on the test day, so the age is exactly the current
        // year minus 2000; the text is the name, a comma and the age.
        assertEquals("Ann, " + (Calendar.getInstance().get(Calendar.YEAR) - 2000), text(R.id.user_tv));
        assertEquals("Pilot", text(R.id.user_detail_tv));
        assertEquals("7", text(R.id.heart_count_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_vvip_indicator_tv).getVisibility());
        // Entries under liked_by_user and double_liked_by_user are counted together, so one of
        // each gives 2.
        assertEquals("2 people liked you", text(R.id.people_liked_tv));
        // The hour field may read 11 or 12, so the countdown must show between 11:00:00 and
        // 12:59:59, and the test still passes if an hour boundary is crossed.
        assertTrue(text(R.id.timer_tv).matches("1[12]:[0-5]\\d:[0-5]\\d"));
    }

    @Test
    public void myProfileCountdownGoesOnAfterThePauseAndResume() {
        openMyProfile(user("me", "Ann", 1, "01/01/2000"));
        // Pausing and resuming the base class's home controller checks that the countdown survives
        // the lifecycle.
        home.pause().resume();
        ((TextView) screen.findViewById(R.id.timer_tv)).setText("");
        // Clearing the text first means the match below can only pass if a tick after the resume
        // rewrote it; advancing the main looper one second lets any tick due in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.timer_tv).matches("1[12]:[0-5]\\d:[0-5]\\d"));
    }

    /** Stores the photos images/me_<n>.png, opens Edit profile and waits until they show. */
    private GridView openEditProfile(int photoCount) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG is enough for the images to load, and the same bytes go to every slot.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 0; i < photoCount; i++) {
            // Photos are stored under images/me_<index>.png, the names the save assertions later
            // check as files.
            FirebaseStorage.getInstance().getReference().child("images/me_" + i + ".png").putBytes(png.toByteArray());
        }
        openMyProfile(user("me", "Ann", 1, "01/01/2000"));
        screen.findViewById(R.id.edit_profile_btn).performClick();
        idle();
        final GridView photos = screen.findViewById(R.id.photos_gv);
        // A photo counts as loaded once its close button shows; the wait reads child photoCount -
        // 1, so callers must pass at least 1.
        waitFor(() -> photos.getChildAt(photoCount - 1).findViewById(R.id.close_btn).getVisibility() == View.VISIBLE);
        return photos;
    }

    /** Taps the empty photo slot and takes a picture with the camera. */
    private void takePhoto(GridView photos, int slot) {
        // Position and id are both the slot index; after openEditProfile(n), slot n is the first
        // empty one.
        photos.performItemClick(photos.getChildAt(slot), slot, slot);
        // The slot click opens an alert dialog whose camera button starts the camera activity,
        // which is answered at once with RESULT_OK and a Bitmap under the data extra.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.camera_btn).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        idle();
    }

    @Test
    public void editProfileSavesDetailsAndANewPhotoOnBack() throws Exception {
        GridView photos = openEditProfile(1);
        ((EditText) screen.findViewById(R.id.about_me_et)).setText("Likes hiking");
        takePhoto(photos, 1);
        // Leaving with back instead of the save button must still write the about text and upload
        // the new photo.
        screen.onBackPressed();
        idle();
        assertEquals("Likes hiking", value(db().child("users").child("me").child("aboutme")));
        // Stored images appear under storage/ in the app's files directory, so a file check proves
        // that slot 1 was uploaded.
        assertTrue(new File(app.getFilesDir(), "storage/images/me_1.png").isFile());
    }

    @Test
    public void editProfileRemovesAPhotoButKeepsTheLastOne() throws Exception {
        GridView photos = openEditProfile(2);
        // Removing slot 1 leaves one photo, so the attempt to remove slot 0 must be refused with
        // the atleast_1_image toast.
        photos.getChildAt(1).findViewById(R.id.close_btn).performClick();
        idle();
        photos.getChildAt(0).findViewById(R.id.close_btn).performClick();
        assertEquals(app.getString(R.string.atleast_1_image), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.save_btn).performClick();
        idle();
        // After saving, slot 0's file remains and slot 1's file is gone from storage.
        assertTrue(new File(app.getFilesDir(), "storage/images/me_0.png").isFile());
        assertFalse(new File(app.getFilesDir(), "storage/images/me_1.png").exists());
    }

    private void openSettings(UserData me) {
        openMyProfile(me);
        screen.findViewById(R.id.settings_btn).performClick();
        idle();
    }

    @Test
    public void settingsSaveModeDistanceAgeAndGenderAndReloadDiscover() {
        db().child("CopyRights").setValue("(c) Romin");
        db().child("CurrentVersionCode").setValue(99);
        // This year b turns 26 and c turns 41; only b falls inside the 18 - 30 range set below.
        user("b", "Bob", 0, "01/01/" + (Calendar.getInstance().get(Calendar.YEAR) - 26));
        user("c", "Carl", 0, "01/01/" + (Calendar.getInstance().get(Calendar.YEAR) - 41));
        UserData me = user("me", "Ann", 1, "01/01/2000");
        // The preference code is "1" before the male click and must be stored as "10" after it.
        me.setPreferencesCode("1");
        openSettings(me);
        assertEquals("(c) Romin", text(R.id.copyright_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.update_btn).getVisibility());
        screen.findViewById(R.id.invisible_mode_sc).performClick();
        screen.findViewById(R.id.checkbox_male_tv).performClick();
        View age = screen.findViewById(R.id.age_seeker);
        // Thumb inset of 12 dp at each end: a touch at width - radius grabs the upper thumb at the
        // right end of the track.
        float radius = 12 * app.getResources().getDisplayMetrics().density;
        age.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, age.getWidth() - radius, 1, 0));
        // The assertions expect this point, 12/33 of the way along the track between the insets,
        // to read as an upper age of 30.
        age.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, radius + 12f / 33 * (age.getWidth() - 2 * radius), 1, 0));
        ((SeekBar) screen.findViewById(R.id.distance_seeker)).setProgress(159);
        idle();
        assertEquals("18 - 30", text(R.id.age_tv));
        assertEquals("2 km - Unlimited", text(R.id.distance_tv));
        DatabaseReference saved = db().child("users").child("me");
        assertEquals(true, value(saved.child("incognitoOn")));
        assertEquals("10", value(saved.child("preferencesCode")));
        assertEquals(30L, value(saved.child("maxAgePreference")));
        assertEquals(161L, value(saved.child("distancePreference")));
        // Discover is rebuilt with the new range: c, at 41, drops out and b stays.
        assertEquals(Collections.singleton("b"), screen.discoverUsersList.keySet());
        screen.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowTheSavedAgeRangeWithNoPublishedVersion() {
        // With no published version code the update button is hidden.
        db().child("CurrentVersionCode").setValue(null);
        UserData me = user("me", "Ann", 1, "01/01/2000");
        me.setMinAgePreference(25);
        me.setMaxAgePreference(40);
        openSettings(me);
        assertEquals("25 - 40", text(R.id.age_tv));
        assertEquals(View.GONE, screen.findViewById(R.id.update_btn).getVisibility());
        View age = screen.findViewById(R.id.age_seeker);
        float radius = 12 * app.getResources().getDisplayMetrics().density;
        // This is the same drag as in the previous test, now starting from a saved 25 - 40; only
        // the upper age changes, and minAgePreference stays 25.
        age.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, age.getWidth() - radius, 1, 0));
        age.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, radius + 12f / 33 * (age.getWidth() - 2 * radius), 1, 0));
        assertEquals("25 - 30", text(R.id.age_tv));
        assertEquals(25L, value(db().child("users").child("me").child("minAgePreference")));
    }

    @Test
    public void settingsKeepOneGenderWhenTheUserDeselectsBoth() {
        openSettings(user("me", "Ann", 1, "01/01/2000"));
        // Clicking female and then male tries to clear both genders; the code stays "1" and female
        // keeps the accent colour, so the last gender stays selected.
        screen.findViewById(R.id.checkbox_female_tv).performClick();
        screen.findViewById(R.id.checkbox_male_tv).performClick();
        assertEquals("1", value(db().child("users").child("me").child("preferencesCode")));
        int accent = app.getResources().getColor(R.color.colorAccent);
        assertEquals(accent, ((TextView) screen.findViewById(R.id.checkbox_female_tv)).getCurrentTextColor());
    }

    @Test
    public void anInvisibleUserIsLeftOutOfOtherUsersDiscoverLists() {
        // b opens settings and turns invisible mode on first, so its stored record is already
        // invisible when me loads discover.
        openSettings(user("b", "Bob", 0, "01/01/1990"));
        screen.findViewById(R.id.invisible_mode_sc).performClick();
        user("c", "Carl", 0, "01/01/1990");
        for (String uid : new String[]{"b", "c", "me"}) {
            // All three users sit at the same GeoFire point, stored as [lat, lng] under l, so
            // distance cannot explain why b is absent.
            db().child("geo_fire").child(uid).child("l").setValue(Arrays.asList(48.0, 11.0));
        }
        UserData me = user("me", "Ann", 1, "01/01/1990");
        openMyProfile(me);
        assertEquals(Collections.singleton("c"), screen.discoverUsersList.keySet());
        // 161 is the distance shown as Unlimited; reloading with it checks that the unlimited path
        // also leaves b out.
        me.setDistancePreference(161);
        screen.loadDiscoverUsersData();
        idle();
        assertEquals(Collections.singleton("c"), screen.discoverUsersList.keySet());
    }

    /** Opens Settings, then the screen behind the given Settings entry. */
    private void openFromSettings(UserData me, int entry) {
        openSettings(me);
        // entry is the id of the Settings row to click.
        screen.findViewById(entry).performClick();
        idle();
    }

    private boolean checked(int id) {
        // Reads the checked state of a switch or radio button on the current screen.
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    @Test
    public void notificationSettingsKeepTheSwitchesAndLikesThreshold() {
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.notification_settings_layout);
        // Turns the message switch off and picks the 10-likes option, then leaves and reopens the
        // screen, so the checks read saved state rather than the widgets just clicked.
        screen.findViewById(R.id.message_sc).performClick();
        screen.findViewById(R.id.likes_10_rb).performClick();
        screen.findViewById(R.id.back_btn).performClick();
        idle();
        screen.findViewById(R.id.notification_settings_layout).performClick();
        idle();
        assertFalse(checked(R.id.message_sc));
        assertTrue(checked(R.id.new_match_sc) && checked(R.id.double_heart_sc) && checked(R.id.likes_you_sc));
        assertTrue(checked(R.id.likes_10_rb));
        assertFalse(checked(R.id.like_1_rb));
    }

    private void push(String type) throws Exception {
        // Sends one push of the given type through the app's API and waits for its success
        // callback; onFailed does nothing, so a failed send never sets sent.
        final AtomicBoolean sent = new AtomicBoolean();
        // The type goes in as both first arguments, and the last push test reads it back as the
        // notification text.
        RominFirebaseAPI.getInstance().sendMessage(type, type, "me", "Ann", new ServerListener() {
            @Override
            public void onSuccess() {
                sent.set(true);
            }

            @Override
            public void onFailed(String error) {
            }
        });
        waitFor(sent::get);
        idle();
    }

    @Test
    public void pushHandlerReadsTheKeysTheNotificationSettingsWrite() throws Exception {
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.notification_settings_layout);
        // Joins topic Rme before any push is sent, so the notification count depends only on the
        // switches.
        FirebaseMessaging.getInstance().subscribeToTopic("Rme");
        // All four switches start on; one click each turns them off, and the four pushes must then
        // post no notification.
        for (int id : new int[]{R.id.new_match_sc, R.id.double_heart_sc, R.id.message_sc, R.id.likes_you_sc}) {
            screen.findViewById(id).performClick();
        }
        for (String type : new String[]{"new_match_notification", "double_heart_notification", "message_notification", "who_liked_notification"}) {
            push(type);
        }
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(0, notifications.size());
        // likes_you goes back on with the 10-likes option, and double_heart goes back on; of the
        // two pushes, only the double heart one posts a notification.
        screen.findViewById(R.id.likes_you_sc).performClick();
        screen.findViewById(R.id.likes_10_rb).performClick();
        screen.findViewById(R.id.double_heart_sc).performClick();
        push("double_heart_notification");
        push("who_liked_notification");
        assertEquals(1, notifications.size());
        assertEquals("double_heart_notification", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    private void places(PlaceData... places) {
        // The list is stored as an array, so places get keys 0, 1 and so on, and a new place lands
        // on the next index.
        db().child("users_locations").child("me").setValue(Arrays.asList(places));
    }

    private void pickPlace(String name, double lat, double lng) {
        // Answers the place picker started by the add button; the name doubles as the id, and the
        // address is the name plus " centre".
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", name).putExtra("name", name)
                .putExtra("address", name + " centre").putExtra("lat", lat).putExtra("lng", lng));
        idle();
    }

    @Test
    public void otherLocationsChooseASavedPlaceAndAddAThirdOne() {
        places(new PlaceData("Paris", "Paris centre", 48.85, 2.35, "p"), new PlaceData("Lyon", "Lyon centre", 45.76, 4.83, "l"));
        // VIP1 allows three places: two saved places give 2/3, and one more fills the limit.
        openFromSettings(premium(user("me", "Ann", 1, "01/01/2000"), UserData.PREMIUMTYPE.VIP1, "romin_vip_1_month"), R.id.location_settings_tv);
        ListView list = screen.findViewById(R.id.locations_lv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2/3", text(R.id.vip_locations_count_tv));
        // Tapping row 0 selects the saved place: its name and lat go to the user record, and the
        // current-location option is unchecked.
        list.getChildAt(0).performClick();
        idle();
        assertEquals("Paris", value(db().child("users").child("me").child("selectedLocationName")));
        assertEquals(48.85, value(db().child("users").child("me").child("selectedLat")));
        assertFalse(checked(R.id.current_location_rb));
        screen.findViewById(R.id.add_new_location_btn).performClick();
        pickPlace("Rome", 41.9, 12.5);
        // The new place is written at index 2, after the two seeded ones, and the add button turns
        // off at 3/3.
        assertEquals("Rome", value(db().child("users_locations").child("me").child("2").child("name")));
        assertEquals("3/3", text(R.id.vip_locations_count_tv));
        assertFalse(screen.findViewById(R.id.add_new_location_btn).isEnabled());
    }

    @Test
    public void placesLimitNoneForNormalUnlimitedForVvipAndNoDuplicates() {
        places(new PlaceData("Paris", "", 48.85, 2.35, "p"), new PlaceData("Lyon", "", 45.76, 4.83, "l"), new PlaceData("Nice", "", 43.7, 7.26, "n"));
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.location_settings_tv);
        // For a normal user the add button is off.
        assertFalse(screen.findViewById(R.id.add_new_location_btn).isEnabled());
        // The same three places for a VVIP user leave the button on, and a fourth place lands at
        // index 3.
        openFromSettings(premium(user("me", "Ann", 1, "01/01/2000"), UserData.PREMIUMTYPE.VVIP, "romin_vvip_1_month"), R.id.location_settings_tv);
        assertTrue(screen.findViewById(R.id.add_new_location_btn).isEnabled());
        screen.findViewById(R.id.add_new_location_btn).performClick();
        pickPlace("Oslo", 59.91, 10.75);
        assertEquals("Oslo", value(db().child("users_locations").child("me").child("3").child("name")));
        screen.findViewById(R.id.add_new_location_btn).performClick();
        // A place with the same coordinates but a new name is refused, so duplicates are found by
        // position; index 4 stays empty.
        pickPlace("Oslo again", 59.91, 10.75);
        assertEquals(app.getString(R.string.location_already_exists), ShadowToast.getTextOfLatestToast());
        assertNull(value(db().child("users_locations").child("me").child("4")));
    }

    private FriendInviteActivity openInvite() {
        screen.findViewById(R.id.send_invitation_btn).performClick();
        // The invite button only records the start of FriendInviteActivity, so the activity is
        // built here from that started intent.
        FriendInviteActivity invite = Robolectric.buildActivity(FriendInviteActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        return invite;
    }

    /** Opens the invitation screen and sends an invitation by mail to the address. */
    private FriendInviteActivity inviteByMail(String address) {
        FriendInviteActivity invite = openInvite();
        ((EditText) invite.findViewById(R.id.email_invite_et)).setText(address);
        invite.findViewById(R.id.send_invitation_email_btn).performClick();
        idle();
        return invite;
    }

    /** The invitation list's row for the key. */
    private View row(String key) {
        ListView list = screen.findViewById(R.id.list_invite);
        // Scans only the rows the list has laid out and returns null when no row shows the key;
        // the tests use that null to check that an entry is absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.invitation_text_tv)).getText().toString().equals(key)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void invitationsByMailAndSmsAreListedWithResendUntilTheFriendJoins() throws Exception {
        // Purged so that message index 0 below is this test's mail.
        Start.smtp.purgeEmailFromAllMailboxes();
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.invite_frnd_tv);
        final FriendInviteActivity byMail = inviteByMail("amy@mail.com");
        // The invite screen finishes once the mail is sent, which is what this wait relies on.
        waitFor(() -> byMail.isFinishing());
        MimeMessage mail = Start.smtp.getReceivedMessages()[0];
        assertEquals("amy@mail.com", mail.getAllRecipients()[0].toString());
        assertEquals("Ann invites you to Romin", mail.getSubject());
        // The referrer is the uid's UTF-8 bytes in Base64 without line breaks; in the mail it is
        // URL-encoded and followed by a closing quote, so it ends an attribute value.
        String referrer = Base64.encodeToString("me".getBytes("UTF-8"), Base64.NO_WRAP);
        assertTrue(GreenMailUtil.getBody(mail).contains("referrer=" + Uri.encode(referrer) + "\""));
        FriendInviteActivity bySms = openInvite();
        // pn_header_layout switches the form to phone, and the short local number is sent with a
        // +1 prefix.
        bySms.findViewById(R.id.pn_header_layout).performClick();
        ((EditText) bySms.findViewById(R.id.mobile_number_et)).setText("5550100");
        bySms.findViewById(R.id.send_invitation_phone_btn).performClick();
        idle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        String text = sms.getLastSentTextMessageParams().getText();
        assertTrue(text.startsWith("Ann invites you to join Romin: https://links.example/?link="));
        // The store link sits inside the SMS link's link parameter; it names the package as id and
        // carries the same referrer.
        Uri storeLink = Uri.parse(Uri.parse(text.substring(text.indexOf("https://"))).getQueryParameter("link"));
        assertEquals("com.beltarel.romin", storeLink.getQueryParameter("id"));
        assertEquals(referrer, storeLink.getQueryParameter("referrer"));
        assertTrue(bySms.isFinishing());
        // Firebase keys cannot contain dots, so registered addresses are stored with commas in
        // place of dots.
        db().child("EXISTING_USERS").child("amy,mail,com").setValue("amy");
        // Resuming home reloads the invitation list, which now shows the mail invitee as joined,
        // with no resend button.
        super.home.pause().resume();
        idle();
        assertEquals(View.VISIBLE, row("amy@mail.com").findViewById(R.id.joined_tv).getVisibility());
        assertEquals(View.GONE, row("amy@mail.com").findViewById(R.id.resend_btn).getVisibility());
        // Clearing the last SMS first means the next check sees only the resend.
        sms.clearLastSentTextMessageParams();
        row("+15550100").findViewById(R.id.resend_btn).performClick();
        idle();
        assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void invitationToABadAddressARegisteredAddressOrAShortNumberIsRefused() throws Exception {
        Start.smtp.purgeEmailFromAllMailboxes();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        db().child("EXISTING_USERS").child("bob,mail,com").setValue("bob");
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.invite_frnd_tv);
        FriendInviteActivity invite = openInvite();
        EditText address = invite.findViewById(R.id.email_invite_et);
        // An address without a dot after the @ is refused as invalid.
        address.setText("amy@mail");
        invite.findViewById(R.id.send_invitation_email_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.enter_valid_emai), ShadowToast.getTextOfLatestToast());
        // An address already under EXISTING_USERS gets the already-registered toast instead.
        address.setText("bob@mail.com");
        invite.findViewById(R.id.send_invitation_email_btn).performClick();
        idle();
        assertEquals("bob@mail.com is already on Romin.", ShadowToast.getTextOfLatestToast());
        invite.findViewById(R.id.pn_header_layout).performClick();
        ((EditText) invite.findViewById(R.id.mobile_number_et)).setText("555");
        invite.findViewById(R.id.send_invitation_phone_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.enter_valid_phonenumber), ShadowToast.getTextOfLatestToast());
        // After all three refusals the screen stays open, and neither mail nor SMS has gone out.
        assertFalse(invite.isFinishing());
        assertEquals(0, Start.smtp.getReceivedMessages().length);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void invitationGoesToAnAddressWithSubdomainDigitHyphenOrPlusAndAFailedSendIsNotListed() throws Exception {
        Start.smtp.purgeEmailFromAllMailboxes();
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.invite_frnd_tv);
        // Mixed case, a plus tag, dots, a digit and a hyphen in a multi-part domain are all
        // accepted, and the recipient keeps the exact spelling.
        final FriendInviteActivity invite = inviteByMail("Amy.Lee+romin@Mail-2.example.co.uk");
        waitFor(() -> invite.isFinishing());
        assertEquals("Amy.Lee+romin@Mail-2.example.co.uk", Start.smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // No mail server listens on port 1; the next test's start points the app at the server again.
        System.setProperty("romin.smtp.port", "1");
        final FriendInviteActivity failing = inviteByMail("bob@mail.com");
        // The failed send ends when the latest dialog closes; an error toast then shows and the
        // screen stays open.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error)));
        assertFalse(failing.isFinishing());
        // After a reload, only the delivered invitation is listed.
        super.home.pause().resume();
        idle();
        assertNotNull(row("Amy.Lee+romin@Mail-2.example.co.uk"));
        assertNull(row("bob@mail.com"));
    }

    @Test
    public void customerSupportMailsTheMessageButNotAnEmptyOne() throws Exception {
        Start.smtp.purgeEmailFromAllMailboxes();
        openFromSettings(user("me", "Ann", 1, "01/01/2000"), R.id.customer_support_layout);
        // An empty message is refused at once with enter_message, before any mail is sent.
        screen.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.message_et)).setText("My likes are gone");
        screen.findViewById(R.id.send_btn).performClick();
        waitFor(() -> Start.smtp.getReceivedMessages().length == 1);
        MimeMessage mail = Start.smtp.getReceivedMessages()[0];
        assertEquals("support@romin.example", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("My likes are gone"));
        // The mail body carries both the message and the sender's uid.
        assertTrue(GreenMailUtil.getBody(mail).contains("uid me"));
        waitFor(() -> app.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        // After the message_sent toast the form is gone and the Settings row is back, so the
        // screen has returned to Settings.
        assertNull(screen.findViewById(R.id.message_et));
        assertNotNull(screen.findViewById(R.id.customer_support_layout));
    }

    @Test
    public void aFriendInstallingThroughTheInvitationEarnsTheInviterTenHearts() throws Exception {
        UserData me = user("me", "Ann", 1, "01/01/2000");
        // The inviter starts with 5 hearts, so a reward of 10 brings the total to 15.
        me.setNumberOfHeartsRemaining(5);
        db().child("users").child("me").setValue(me);
        FirebaseMessaging.getInstance().subscribeToTopic("Rme");
        // The install-referrer broadcast carries the inviter's uid in Base64 with DEFAULT flags,
        // which add a trailing line break, unlike the NO_WRAP value used in the links.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", Base64.encodeToString("me".getBytes("UTF-8"), Base64.DEFAULT)));
        idle();
        UserData amy = user("amy", "Amy", 1, "02/02/2002");
        // The invitee's profile is not set yet, so home opens the profile setup with its photo
        // grid.
        amy.setProfileAlreadySet(false);
        signIn(amy);
        screen = home();
        // Taking the first photo and saving completes the setup that earns the inviter the reward.
        takePhoto((GridView) screen.findViewById(R.id.photos_gv), 0);
        screen.findViewById(R.id.save_btn).performClick();
        // Waits until the inviter's stored hearts read 15, compared as a Long from the database.
        waitFor(() -> Long.valueOf(15).equals(value(db().child("users").child("me").child("numberOfHeartsRemaining"))));
        // The current user is still the invitee, so the reward is written to the inviter's record
        // without switching accounts.
        assertEquals("amy", RominApplication.getInstance().getCurrentUser().getUid());
    }
}
