/*
 * Runs the signed-in part of the app as one activity that swaps fragments into a single container
 * and provides the shared actions its screens call: liking, double-liking, passing, reporting,
 * unmatching, dialogs, in-layout toasts and a one-time tutorial. The discover list is filled
 * either from a GeoFire radius query or, for large radii, by scanning every user record, and each
 * candidate is filtered by age, gender preference and viewed list. A chain of four reads (likes,
 * double likes, liked-by, double-liked-by) fills four maps through loadUserDetail, which sends a
 * USER_UPDATED broadcast after each lookup. The cached user held by RominApplication is the shared
 * state: most actions change it, store it back in the cache and write it whole to the users node.
 * The static isActive flag, set by the lifecycle methods, stops database lookups while the
 * activity is paused.
 */
package com.beltarel.romin;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.adapter.TutorialPageAdapter;
import com.beltarel.romin.dialog.BlockWarningAlertDialog;
import com.beltarel.romin.dialog.BlockedProfileAlertDialog;
import com.beltarel.romin.dialog.DeletedAccountProfileAlertDialog;
import com.beltarel.romin.dialog.DiscoverDoubleHeartAlertDialog;
import com.beltarel.romin.dialog.DiscoverDoubleLikedAlertDialog;
import com.beltarel.romin.dialog.DiscoverRefillAlertDialog;
import com.beltarel.romin.dialog.FakeProfileAlertDialog;
import com.beltarel.romin.dialog.MessageChattingUnmatchedDialog;
import com.beltarel.romin.dialog.MessageWhoILikedSeeAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomRemainingAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomVipAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomVipFreeAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomVipHeartAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomVipHeartRominAlertDialog;
import com.beltarel.romin.dialog.ProfileBoomVvipAlertDialog;
import com.beltarel.romin.dialog.ProfileSettingDeleteAccountAlertDialog;
import com.beltarel.romin.fragments.AstrologyFragment;
import com.beltarel.romin.fragments.ChargingFragment;
import com.beltarel.romin.fragments.ChatWindowFragment;
import com.beltarel.romin.fragments.CustomerSupportFragment;
import com.beltarel.romin.fragments.EditProfileFragment;
import com.beltarel.romin.fragments.EmailVerificationFragment;
import com.beltarel.romin.fragments.FriendProfileFragment;
import com.beltarel.romin.fragments.HeartRefillDetailsFragment;
import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.fragments.IncognitoFragment;
import com.beltarel.romin.fragments.LikesFragment;
import com.beltarel.romin.fragments.LocationFragment;
import com.beltarel.romin.fragments.MyProfileFragment;
import com.beltarel.romin.fragments.NotificationSettingsFragment;
import com.beltarel.romin.fragments.PhoneVerificationFragment;
import com.beltarel.romin.fragments.ProfileSettingInvitationFragment;
import com.beltarel.romin.fragments.ProfileSettingsFragment;
import com.beltarel.romin.fragments.RemainingVIPFragment;
import com.beltarel.romin.fragments.RemainingVVIPFragment;
import com.beltarel.romin.fragments.SettingsFragment;
import com.beltarel.romin.fragments.VIPPlanDetailsFragment;
import com.beltarel.romin.fragments.VVIPPlanDetailsFragment;
import com.beltarel.romin.linkedin.LISessionManager;
import com.beltarel.romin.linkedin.utils.Scope;
import com.beltarel.romin.model.SuspectUser;
import com.beltarel.romin.model.UnmatchUser;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.purchase.IabHelper;
import com.beltarel.romin.purchase.IabResult;
import com.beltarel.romin.purchase.Inventory;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.webservice.RominFirebaseAPI;
import com.beltarel.romin.webservice.ServerListener;
import com.beltarel.romin.widget.CirclePageIndicator;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryDataEventListener;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class HomeFragmentActivity extends BaseActivity {

    /**
     * Billing helper created by checkPremiumPlans and used in onActivityResult for request code
     * 10001. It is static, so it outlives this instance until checkPremiumPlans replaces it.
     */
    public static IabHelper mHelper;
    /**
     * Static flag set false in onPause and true in onCreate, onResume and onDestroy. While it is
     * false, loadUserDetail and the like-check chain do nothing, so lookups requested in the
     * background are skipped rather than queued.
     */
    private static boolean isActive = true;
    /**
     * Static guard for checkLikes. Once the chain has started it is true, and checkLikes runs
     * again only if all four like maps are still empty or the flag has been cleared by the
     * broadcast receiver or by onDestroy.
     */
    private static boolean isListenerAlreadySet = false;
    private UserData currentUser;
    private ViewPager viewPager;
    private TextView tutorialNextTv, tutorialPrevTv;
    private CallbackManager mCallbackManager;
    /**
     * Value of the "Data" intent extra read in onCreate. It is used only when no user is cached: 1
     * opens phone verification, 2 opens email verification, and any other value returns to the
     * login activity.
     */
    private int screenCode = 0;
    /**
     * Registered for the "LikedByUsers" action only between onResume and onPause. Clearing the
     * guard first makes the following checkLikes call restart the whole chain even when the maps
     * already hold entries.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isListenerAlreadySet = false;
            checkLikes();
        }
    };
    public GeoFire geoFire;
    /*
    * for discover users
     */
    public LinkedHashMap<String, UserData> discoverUsersList;
    /**
     * Current radius query. loadDiscoverUsersData and onDestroy remove its listeners before it is
     * replaced or dropped, so an old query stops feeding the discover list.
     */
    private GeoQuery geoQuery;
    /**
     * Filled by loadUserDetail according to screen index and keyed by user id, so a repeated
     * lookup overwrites an entry instead of adding a duplicate. LinkedHashMap keeps entries in the
     * order the lookups finished.
     */
    public LinkedHashMap<String, UserData> iLikedUsersHM, iDoubleLikedUsersHM, othersLikedMeUsersHM, othersDoubleLikedMeUsersHM;
    /**
     * Screen indexes passed to loadUserDetail to pick which map, if any, receives the loaded user.
     * Index 5 fills no map; it rewrites the other user's viewed list instead.
     */
    private int SCREENINDEX_DISCOVER = 0,
            SCREENINDEX_LIKES = 1,
            SCREENINDEX_DOUBLE_LIKES = 2,
            SCREENINDEX_LIKEDBY = 3,
            SCREENINDEX_DOUBLE_LIKEDBY = 4,
            SCREENINDEX_REMOVED_VIEWED = 5;
    /**
     * Pattern used to parse stored birthdays. A birthday that fails to parse throws inside the age
     * computation, where the exception is caught and age stays 0.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Kept in fields so that each listener can remove itself from its reference after the first
     * delivery, which turns addValueEventListener into a single read.
     */
    private ValueEventListener likesListener, doubleLikesListener, likedByListener, doubleLikedByListener;
    /**
     * Only entry events do any work: each user key that enters the query radius has its record
     * loaded under the discover index. Exits, moves and changes are only logged, so a user who
     * leaves the radius stays in discoverUsersList until the next reload clears it.
     */
    private GeoQueryDataEventListener listener = new GeoQueryDataEventListener() {
        @Override
        public void onDataEntered(DataSnapshot dataSnapshot, GeoLocation location) {
            String key = dataSnapshot.getKey();
            loadUserDetail(key, SCREENINDEX_DISCOVER);
        }

        @Override
        public void onDataExited(DataSnapshot dataSnapshot) {
            System.out.println("onDataExited");
        }

        @Override
        public void onDataMoved(DataSnapshot dataSnapshot, GeoLocation location) {
            System.out.println("onDataMoved");
        }

        @Override
        public void onDataChanged(DataSnapshot dataSnapshot, GeoLocation location) {
            System.out.println("onDataChanged");
        }

        @Override
        public void onGeoQueryReady() {
            System.out.println("onGeoQueryReady");
        }

        @Override
        public void onGeoQueryError(DatabaseError error) {
            System.out.println("onGeoQueryError: " + error.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_fragment);
        // Reset here as well as in onResume because the field is static and a previous instance
        // may have left it false.
        isActive = true;
        getPermissions(true);
        // The callback manager receives Facebook login results through the last branch of
        // onActivityResult. The registered callback only logs a success and shows a toast on
        // cancel or error.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login");
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(HomeFragmentActivity.this, "Facebook verification has been cancelled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(HomeFragmentActivity.this, "Something went wrong while verifying your Facebook account. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
        // The maps and the GeoFire root are created before the first fragment switch, so later
        // calls into loadUserDetail, likeFriend and the like checks find them non-null.
        discoverUsersList = new LinkedHashMap<>();
        iLikedUsersHM = new LinkedHashMap<>();
        iDoubleLikedUsersHM = new LinkedHashMap<>();
        othersLikedMeUsersHM = new LinkedHashMap<>();
        othersDoubleLikedMeUsersHM = new LinkedHashMap<>();
        // GeoFire index stored under the geo_fire node. saveLocation writes this user's position
        // into it, and loadDiscoverUsersData queries it.
        geoFire = new GeoFire(FirebaseDatabase.getInstance().getReference().child("geo_fire"));
        screenCode = getIntent().getIntExtra("Data", 0);
        currentUser = RominApplication.getInstance().getCurrentUser();
        // A cached user goes to home only when the profile is marked as set and has a non-empty
        // profile URL; otherwise profile settings opens. The phone-number login branch and the
        // other branch make the same choice.
        if (currentUser != null) {
            if (currentUser.getLoginType() != null && currentUser.getLoginType().equalsIgnoreCase("PhoneNumber")) {
                if (currentUser.isProfileAlreadySet() && currentUser.getProfileURL() != null && !currentUser.getProfileURL().isEmpty()) {
                    showHomeScreen(true);
                } else {
                    switchFragment(new ProfileSettingsFragment(), ScreenSwitchAnimation.NO);
                }
            } else {
                if (currentUser.isProfileAlreadySet() && currentUser.getProfileURL() != null && !currentUser.getProfileURL().isEmpty()) {
                    showHomeScreen(true);
                } else {
                    switchFragment(new ProfileSettingsFragment(), ScreenSwitchAnimation.NO);
                }
            }
        } else {
            // With no cached user, the screenCode extra picks a verification fragment. Any other
            // value, including the default 0, sends the user back to LoginActivity and closes this
            // activity.
            if (screenCode == 1) {
                switchFragment(new PhoneVerificationFragment(), ScreenSwitchAnimation.NO);
            } else if (screenCode == 2) {
                switchFragment(new EmailVerificationFragment(), ScreenSwitchAnimation.NO);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Builds a Scope from the R_BASICPROFILE and W_SHARE constants. It is static, so it needs no
     * activity instance.
     */
    public static Scope buildScope() {
        return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // The receiver is registered on every resume and unregistered on every pause, so the two
        // calls stay paired. Broadcasts sent while the activity is paused are not received.
        IntentFilter filter = new IntentFilter();
        filter.addAction("LikedByUsers");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        unregisterReceiver(receiver);
    }

    /**
     * Reads coordinates from the cached user, so it gives useful results only after saveLocation
     * has stored them. Old query listeners are removed first so that a previous radius cannot keep
     * adding users after the list is cleared.
     */
    public void loadDiscoverUsersData() {
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        currentUser = RominApplication.getInstance().getCurrentUser();
        double lat = currentUser.getSelectedLat();
        double lng = currentUser.getSelectedLng();
        // A selected place of exactly 0,0 counts as none set, and the device location is used
        // instead. The fallback applies only when both coordinates are zero.
        if (lat == 0 && lng == 0) {
            lat = currentUser.getCurrentLat();
            lng = currentUser.getCurrentLng();
        }
        GeoLocation myGeoLocation = new GeoLocation(lat, lng); // This is the center point
        // GeoFire radii are in kilometres. At 161 or more the radius query is skipped and
        // loadAllUsers scans every user record instead, using the same filters but no distance
        // limit.
        int radius = currentUser.getDistancePreference(); // Radius in KM
        // Cleared before either loader runs, so entries come back only through the async
        // callbacks. Until then the list is empty.
        discoverUsersList.clear();
        if (radius >= 161) {
            loadAllUsers();
        } else {
            geoQuery = geoFire.queryAtLocation(myGeoLocation, radius);
            geoQuery.addGeoQueryDataEventListener(listener);
        }
    }

    /**
     * Loads one user record once and routes it by screenIndex. Every call that passes the isActive
     * check ends in exactly one USER_UPDATED broadcast: after the read, after a cancelled read, or
     * straight away when uid is the current user's own id or no user is cached. While the activity
     * is paused, nothing is read or broadcast.
     */
    private void loadUserDetail(String uid, final int screenIndex) {
        if (isActive) {
            currentUser = RominApplication.getInstance().getCurrentUser();
            if (currentUser != null && !currentUser.getUid().equalsIgnoreCase(uid)) {
                DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(uid);
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserData user = dataSnapshot.getValue(UserData.class);
                        if (user != null) {
                            // The user's own record, fake profiles and incognito profiles are
                            // dropped for every screen index, but the broadcast below still fires.
                            if (currentUser != null && !currentUser.getUid().equalsIgnoreCase(user.getUid()) && !user.isFakeProfile() && !user.isIncognitoOn()) {
                                if (screenIndex == SCREENINDEX_DISCOVER) {
                                    // The viewed list is a comma-joined string, so this is a
                                    // substring test. Any id already appended by likeFriend,
                                    // doubleLikeFriend or notInterested keeps that user out of
                                    // discover.
                                    if (currentUser.getViewedUser() == null || !currentUser.getViewedUser().contains(user.getUid())) {
                                        int minAge = currentUser.getMinAgePreference();
                                        int maxAge = currentUser.getMaxAgePreference();
                                        // Age is the difference between the current year and the
                                        // birth year, minus one when this year's birthday has not
                                        // yet come. Example: a birth year 30 years back with a
                                        // birth month later than the current month gives 30 - 1 =
                                        // 29. If parsing fails, age stays 0, which passes only
                                        // when minAge is 0 or less.
                                        int age = 0;
                                        try {
                                            Calendar dob = Calendar.getInstance();
                                            dob.setTimeInMillis(dateFormat.parse(user.getBirthday()).getTime());
                                            age = Calendar.getInstance().get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                                            if (Calendar.getInstance().get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                                                age--;
                                            } else if (Calendar.getInstance().get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                                                    && Calendar.getInstance().get(Calendar.DATE) < dob.get(Calendar.DATE)) {
                                                age--;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // A maxAge of 51 or more removes the upper bound. Example:
                                        // minAge 25 with maxAge 51 accepts age 60, while maxAge 40
                                        // rejects it.
                                        if (age >= minAge && (age <= maxAge || maxAge >= 51)) {
                                            // The preference code is a string of gender codes. A
                                            // user passes when their numeric gender code appears
                                            // in it as text.
                                            if (currentUser.getPreferencesCode().contains(user.getGenderCode() + "")) {
                                                discoverUsersList.put(user.getUid(), user);
                                            }
                                        }
                                    }
                                } else if (screenIndex == SCREENINDEX_LIKES) {
                                    // The four like maps are not filtered by age or preference;
                                    // they hold every valid user found in the matching index.
                                    iLikedUsersHM.put(user.getUid(), user);
                                } else if (screenIndex == SCREENINDEX_DOUBLE_LIKES) {
                                    iDoubleLikedUsersHM.put(user.getUid(), user);
                                } else if (screenIndex == SCREENINDEX_LIKEDBY) {
                                    othersLikedMeUsersHM.put(user.getUid(), user);
                                } else if (screenIndex == SCREENINDEX_DOUBLE_LIKEDBY) {
                                    othersDoubleLikedMeUsersHM.put(user.getUid(), user);
                                } else if (screenIndex == SCREENINDEX_REMOVED_VIEWED) {
                                    // Used by checkLikedBy for expired incoming likes. It removes
                                    // the current user's id from the liker's viewed list and
                                    // writes the liker's whole record back, so the current user
                                    // can appear in the liker's discover list again.
                                    String uid = RominApplication.getInstance().getCurrentUser().getUid();
                                    String viewedUser = user.getViewedUser().replace(uid, "");
                                    user.setViewedUser(viewedUser);
                                    FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).setValue(user);
                                }
                            }
                        }
                        // Sent for every completed lookup, whether or not a map changed, so a
                        // receiver is notified even when nothing was added.
                        Intent intent = new Intent();
                        intent.setAction("USER_UPDATED");
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Intent intent = new Intent();
                        intent.setAction("USER_UPDATED");
                        sendBroadcast(intent);
                    }
                };
                mPostReference.addListenerForSingleValueEvent(postListener);
            } else {
                Intent intent = new Intent();
                intent.setAction("USER_UPDATED");
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Reads the whole users node once and applies the same filters as the discover branch of
     * loadUserDetail to each child. It then sends a single USER_UPDATED broadcast for the whole
     * batch. The cached user is read again for each child, and a child with a null uid is skipped.
     */
    private void loadAllUsers() {
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users");
        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot dss : dataSnapshot.getChildren()) {
                    UserData currentUser = RominApplication.getInstance().getCurrentUser();
                    UserData user = dss.getValue(UserData.class);
                    if (user != null && currentUser != null) {
                        if (user.getUid() != null && !currentUser.getUid().equalsIgnoreCase(user.getUid())) {
                            if (!user.isFakeProfile() && !user.isIncognitoOn()) {
                                if (currentUser.getViewedUser() == null || !currentUser.getViewedUser().contains(user.getUid())) {
                                    int minAge = currentUser.getMinAgePreference();
                                    int maxAge = currentUser.getMaxAgePreference();
                                    int age = 0;
                                    try {
                                        Calendar dob = Calendar.getInstance();
                                        dob.setTimeInMillis(dateFormat.parse(user.getBirthday()).getTime());
                                        age = Calendar.getInstance().get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                                        if (Calendar.getInstance().get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                                            age--;
                                        } else if (Calendar.getInstance().get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                                                && Calendar.getInstance().get(Calendar.DATE) < dob.get(Calendar.DATE)) {
                                            age--;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (age >= minAge && (age <= maxAge || maxAge >= 51)) {
                                        if (currentUser.getPreferencesCode().contains(user.getGenderCode() + "")) {
                                            discoverUsersList.put(user.getUid(), user);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setAction("USER_UPDATED");
                sendBroadcast(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Intent intent = new Intent();
                intent.setAction("USER_UPDATED");
                sendBroadcast(intent);
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners on the radius query are removed so that entries arriving after destruction are
        // not loaded. The static flags are reset so the next instance starts its checks fresh.
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        isListenerAlreadySet = false;
        isActive = true;
    }

    /**
     * Spends one pending like. With 1 like left, the count becomes 0 and the like goes through;
     * with 0, nothing is written and the refill dialog opens. The cached user is saved and written
     * to the users node twice: first after the decrement, then after the id is appended to the
     * viewed list.
     */
    public void likeFriend(final UserData user) {
        final UserData currentUser = RominApplication.getInstance().getCurrentUser();
        int likes = currentUser.getPerPendingLikes();
        if (likes > 0) {
            likes--;
            currentUser.setPerPendingLikes(likes);
            RominApplication.getInstance().setCurrentUser(currentUser);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            iLikedUsersHM.put(user.getUid(), user);
            // Taken out of discover at once so the liked card is not offered again before the next
            // reload.
            discoverUsersList.remove(user.getUid());
            currentUser.setViewedUser(currentUser.getViewedUser() + "," + user.getUid());
            RominApplication.getInstance().setCurrentUser(currentUser);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            // A like is stored as two mirrored entries that hold the current time in milliseconds
            // as a string: likes_user/me/them and liked_by_user/them/me. checkLikes and
            // checkLikedBy parse these strings to expire likes after 72 hours.
            FirebaseDatabase.getInstance().getReference().child("likes_user").child(currentUser.getUid()).child(user.getUid()).setValue(Calendar.getInstance().getTimeInMillis() + "");
            FirebaseDatabase.getInstance().getReference().child("liked_by_user").child(user.getUid()).child(currentUser.getUid()).setValue(Calendar.getInstance().getTimeInMillis() + "");
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        showMatchFoundScreen(user);
                    } else {
                        String notification = String.format(getString(R.string.you_liked_by), currentUser.getUsername());
                        RominFirebaseAPI.getInstance().sendMessage(notification, "who_liked_notification", user.getUid(), "", new ServerListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailed(String error) {
                                System.out.println("error");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // Reads the reverse entry once. If the other user already likes the current user, the
            // pair is a match and the match screen opens; otherwise the other user gets a liked
            // notification. A cancelled read does neither.
            FirebaseDatabase.getInstance().getReference().child("likes_user").child(user.getUid()).child(currentUser.getUid()).addListenerForSingleValueEvent(postListener);
        } else {
            showDiscoverRefillMessage();
        }
    }

    /**
     * Costs two hearts, so 5 hearts leave 3. With 1 heart nothing is written and the heart offer
     * dialog opens. Unlike likeFriend there is no match check: the double-liked dialog shows right
     * away and the other user is notified.
     */
    public void doubleLikeFriend(final UserData user) {
        UserData currentUser = RominApplication.getInstance().getCurrentUser();
        int hearts = currentUser.getNumberOfHeartsRemaining();
        if (hearts >= 2) {
            currentUser.setNumberOfHeartsRemaining(hearts - 2);
            currentUser.setViewedUser(currentUser.getViewedUser() + "," + user.getUid());
            RominApplication.getInstance().setCurrentUser(currentUser);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
            // Mirrored timestamp entries like those in likeFriend, but under the double-like
            // nodes. checkDoubleLikes and checkDoubleLikedBy read only the keys, so these entries
            // are not expired after 72 hours.
            FirebaseDatabase.getInstance().getReference().child("double_likes_user").child(currentUser.getUid()).child(user.getUid()).setValue(Calendar.getInstance().getTimeInMillis() + "");
            FirebaseDatabase.getInstance().getReference().child("double_liked_by_user").child(user.getUid()).child(currentUser.getUid()).setValue(Calendar.getInstance().getTimeInMillis() + "");
            showDiscoverDoubleLikedMessage(user);
            iDoubleLikedUsersHM.put(user.getUid(), user);
            discoverUsersList.remove(user.getUid());
            String notification = String.format(getString(R.string.you_double_hearted_by), currentUser.getUsername());
            RominFirebaseAPI.getInstance().sendMessage(notification, "double_heart_notification", user.getUid(), "", new ServerListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed(String error) {
                    System.out.println("error");
                }
            });
        } else {
            showDiscoverDoubleHeartMessage();
        }
    }

    /**
     * Passing costs nothing. The id joins the viewed list so discover filters that user out, and
     * an unmatch entry with the current time and an empty reason is stored under
     * unmatch_user/me/them.
     */
    public void notInterested(final UserData user) {
        final UserData currentUser = RominApplication.getInstance().getCurrentUser();
        currentUser.setViewedUser(currentUser.getViewedUser() + "," + user.getUid());
        RominApplication.getInstance().setCurrentUser(currentUser);
        FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
        discoverUsersList.remove(user.getUid());
        UnmatchUser unmatchUser = new UnmatchUser(Calendar.getInstance().getTimeInMillis() + "", "");
        FirebaseDatabase.getInstance().getReference().child("unmatch_user").child(currentUser.getUid()).child(user.getUid()).setValue(unmatchUser);
    }

    /**
     * The bundle carries the other user under "Data", as built by onActivityResult, onNewIntent
     * and the double-liked dialog.
     */
    public void showChatWindowScreen(Bundle bundle) {
        ChatWindowFragment fragment = new ChatWindowFragment();
        fragment.setArguments(bundle);
        switchFragment(fragment, ScreenSwitchAnimation.BOTH);
    }

    /**
     * Notifies the matched user, then opens MatchFoundActivity with request code 200.
     * onActivityResult turns the returned "Data" extra into a chat window.
     */
    public void showMatchFoundScreen(UserData user) {
        String notification = getString(R.string.new_match_found);
        RominFirebaseAPI.getInstance().sendMessage(notification, "new_match_notification", user.getUid(), "", new ServerListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(String error) {
                System.out.println("error");
            }
        });
        Intent intent = new Intent(this, MatchFoundActivity.class);
        intent.putExtra("Data", user);
        startActivityForResult(intent, 200);
    }


    /**
     * Routes results by request code: 200 comes from the match screen, 1 from place autocomplete,
     * 89 is ignored, and 10001 goes to the billing helper. Any other code goes first to the
     * Facebook callback manager and, if that does not consume it, to the LinkedIn session manager.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // If the match screen returns without an intent, data is null; the exception is caught
            // and printed, and no chat opens.
            try {
                Bundle bundle = new Bundle();
                bundle.putSerializable("Data", data.getSerializableExtra("Data"));
                showChatWindowScreen(bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                Place place = PlaceAutocomplete.getPlace(this, data);
                Log.e("Tag", "Place: " + place.getAddress() + place.getPhoneNumber());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // On an autocomplete error the status message is only logged; other result codes,
                // such as a cancel, are ignored.
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.e("Tag", status.getStatusMessage());

            }
        } else if (requestCode == 89) {

        } else if (requestCode == 10001) {
            if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (!mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
                try {
                    LISessionManager.getInstance(getApplicationContext())
                            .onActivityResult(this,
                                    requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pops every back-stack entry one at a time with popBackStackImmediate, reading the count
     * again after each pop. It then shows home through the first-entry path, so premium users pass
     * the purchase check again.
     */
    private void moveToHomeFragment() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        while (count > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            count = getSupportFragmentManager().getBackStackEntryCount();
        }
        showHomeScreen(true);
    }

    /**
     * Handles notification taps while the activity is already running. Message, double-heart and
     * match notifications load the sender's record once and open a chat with that sender. Liked
     * and referral notifications set HomeFragment.lastIndex to 2 or 3 and reset the stack to home.
     * A missing extras bundle throws and is caught, so nothing happens.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String type = intent.getExtras().getString("type");
            if (type != null) {
                if (type.equalsIgnoreCase("message_notification") || type.equalsIgnoreCase("double_heart_notification") || type.equalsIgnoreCase("new_match_notification")) {
                    String senderId = intent.getExtras().getString("senderId");
                    if (senderId != null && !senderId.isEmpty()) {
                        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(senderId);
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                UserData user = dataSnapshot.getValue(UserData.class);
                                if (user != null) {
                                    // Skips opening a chat when the sender is the current user or
                                    // no user is cached.
                                    if (RominApplication.getInstance().getCurrentUser() != null && !RominApplication.getInstance().getCurrentUser().getUid().equalsIgnoreCase(user.getUid())) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("Data", user);
                                        showChatWindowScreen(bundle);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                System.out.println("Database error");
                            }
                        };
                        mPostReference.addListenerForSingleValueEvent(postListener);
                    }
                } else if (type.equalsIgnoreCase("who_liked_notification")) {
                    HomeFragment.lastIndex = 2;
                    moveToHomeFragment();
                } else if (type.equalsIgnoreCase("referral_notification")) {
                    HomeFragment.lastIndex = 3;
                    moveToHomeFragment();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProfileSettingInvitationScreen() {
        switchFragment(new ProfileSettingInvitationFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showIncognitoScreen() {
        switchFragment(new IncognitoFragment(), ScreenSwitchAnimation.BOTH);

    }

    public void showVIPRemainingStatusScreen() {
        switchFragment(new RemainingVIPFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showLocationSettingsScreen() {
        switchFragment(new LocationFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showVVIPRemainingStatusScreen() {
        switchFragment(new RemainingVVIPFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showVVIPPlanDetailsScreen() {
        switchFragment(new VVIPPlanDetailsFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showVIPPlanDetailsScreen() {
        switchFragment(new VIPPlanDetailsFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showCustomerSupportScreen() {
        switchFragment(new CustomerSupportFragment(), ScreenSwitchAnimation.BOTH);
    }

    /**
     * Users on the VVIP, VIP1, VIP3 or VIP6 plan can open any profile. Other users can open a
     * profile if they liked or double-liked that user or already paid to see it;
     * viewPermissionGranted is a comma-joined string, so this is a substring test. Otherwise the
     * pay-to-view dialog takes over.
     */
    public void showFriendProfileScreen(String uid, Bundle bundle) {
        UserData currentUser = (UserData) RominApplication.getInstance().getCurrentUser();
        if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal() || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal()
                || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal() || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
            showFriendProfileScreen(bundle);
        } else if (iLikedUsersHM.get(uid) != null || iDoubleLikedUsersHM.get(uid) != null || currentUser.getViewPermissionGranted().contains(uid)) {
            showFriendProfileScreen(bundle);
        } else {
            showMessageWhoILikedSeeMessage(uid, bundle);
        }
    }

    private void showFriendProfileScreen(Bundle bundle) {
        FriendProfileFragment profileFragment = new FriendProfileFragment();
        profileFragment.setArguments(bundle);
        switchFragment(profileFragment, ScreenSwitchAnimation.SLIDE_BOTTOM_UP);
    }

    public void showChargingFragment() {
        Fragment fragment = new ChargingFragment();
        switchFragment(fragment, ScreenSwitchAnimation.BOTH);
    }

    public void showHeartRefillDetailsScreen() {
        switchFragment(new HeartRefillDetailsFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showLikesFragmentScreen() {
        switchFragment(new LikesFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showNotificationSettingsScreen() {
        switchFragment(new NotificationSettingsFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showProfileSettingsScreen() {
        switchFragment(new ProfileSettingsFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showAstrologyScreen(Bundle bundle) {
        AstrologyFragment fragment = new AstrologyFragment();
        fragment.setArguments(bundle);
        switchFragment(fragment, ScreenSwitchAnimation.SLIDE_BOTTOM_UP);
    }

    /**
     * Selects the animations in switchFragment. PUSH and POP set only enter and exit animations,
     * and BOTH also sets the pop pair. ZOOM and SLIDE_BOTTOM_UP pass 0 for pop enter, and NO sets
     * none.
     */
    public enum ScreenSwitchAnimation {
        PUSH,
        POP,
        BOTH,
        ZOOM,
        NO,
        SLIDE_BOTTOM_UP
    }

    /**
     * The isFirst path is used from onCreate and after the stack is cleared: normal users get home
     * at once, and premium users get it only after checkPremiumPlans has checked the purchase.
     * Without isFirst, home is pushed with the BOTH animation and no check. Both paths reuse the
     * single HomeFragment instance.
     */
    public void showHomeScreen(boolean isFirst) {
        if (isFirst) {
            UserData userData = (UserData) RominApplication.getInstance().getCurrentUser();
            if (userData.getPremiumType() == UserData.PREMIUMTYPE.NORMAL.ordinal()) {
                switchFragment(HomeFragment.getInstance(), ScreenSwitchAnimation.NO);
            } else {
                checkPremiumPlans();
            }
        } else {
            switchFragment(HomeFragment.getInstance(), ScreenSwitchAnimation.BOTH);
        }
    }

    /**
     * Product id checked against the purchase inventory. checkPremiumPlans must set it before the
     * query starts, because mGotInventoryListener reads it when the results arrive.
     */
    String ITEM_SKU = "romin_vvip_1_month";

    /**
     * Picks the product id for the stored plan; a NORMAL plan leaves ITEM_SKU as it was. If
     * billing setup fails, home is shown at once; if it succeeds, the inventory query decides. An
     * exception from starting the query is only printed and shows no screen.
     */
    private void checkPremiumPlans() {
        UserData userData = (UserData) RominApplication.getInstance().getCurrentUser();
        if (userData.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal()) {
            ITEM_SKU = "romin_vvip_1_month";
        } else if (userData.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal()) {
            ITEM_SKU = "romin_vip_1_month";
        } else if (userData.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal()) {
            ITEM_SKU = "romin_vip_3_month";
        } else if (userData.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
            ITEM_SKU = "romin_vip_6_month";
        }
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    switchFragment(HomeFragment.getInstance(), ScreenSwitchAnimation.NO);
                } else {
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * If the stored plan's product is not among the purchases, the plan is reset to NORMAL in the
     * users node and in the cache before home is shown. Premium checks such as
     * showFriendProfileScreen then stop granting access.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                switchFragment(HomeFragment.getInstance(), ScreenSwitchAnimation.NO);
            } else {
                boolean mIsProductExists = inventory.hasPurchase(ITEM_SKU);
                if (mIsProductExists) {
                    switchFragment(HomeFragment.getInstance(), ScreenSwitchAnimation.NO);
                } else {
                    UserData userData = (UserData) RominApplication.getInstance().getCurrentUser();
                    userData.setPremiumType(UserData.PREMIUMTYPE.NORMAL.ordinal());
                    FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                    RominApplication.getInstance().setCurrentUser(userData);
                    switchFragment(HomeFragment.getInstance(), ScreenSwitchAnimation.NO);
                }
            }
        }
    };

    public void showEditProfileScreen() {
        switchFragment(new EditProfileFragment(), ScreenSwitchAnimation.BOTH);
    }

    public void showSettingsScreen() {
        switchFragment(new SettingsFragment(), ScreenSwitchAnimation.BOTH);
    }

    /**
     * One shared handler and runnable hide all three toast layouts. Every delayed post uses the
     * same runnable, so whichever delay ends first hides them all.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            closeToast();
        }
    };

    /**
     * The accent colour int is ARGB; %X prints it in hex and substring(2) drops the two alpha
     * digits. Example: 0xFF3366CC gives FF3366CC, then 3366CC, which goes into the format string
     * with the name before Html.fromHtml parses the result. This method passes name then colour,
     * while showMessageChattingDisconnected passes colour then name, to match each string.
     */
    public void showReportedAnBlocked(String name) {
        int labelColor = getResources().getColor(R.color.colorAccent);
        String colorString = String.format("%X", labelColor).substring(2);
        String formatString = getString(R.string.xx_has_been_reported);
        Spanned textSpanned = Html.fromHtml(String.format(formatString, name, colorString));
        showToastWithMessage(textSpanned, false);
    }

    public void showMessageChattingDisconnected(String name) {
        int labelColor = getResources().getColor(R.color.colorAccent);
        String colorString = String.format("%X", labelColor).substring(2);
        String formatString = getString(R.string.now_disconnected_with_xx);
        Spanned textSpanned = Html.fromHtml(String.format(formatString, colorString, name));
        showToastWithMessage(textSpanned, false);
    }

    /**
     * With needToClose false the toast stays until closeToast runs, for example through popBack.
     * With true it hides after 3000 ms.
     */
    public void showToastWithMessage(Spanned textSpanned, boolean needToClose) {
        View layout = findViewById(R.id.toast_root_layout);
        layout.setVisibility(View.VISIBLE);
        ((TextView) layout.findViewById(R.id.message_tv)).setText(textSpanned, TextView.BufferType.SPANNABLE);
        if (needToClose) {
            handler.postDelayed(runnable, 3000);
        }
    }

    public void closeToast() {
        findViewById(R.id.toast_root_layout).setVisibility(View.GONE);
        findViewById(R.id.toast_root_layout2).setVisibility(View.GONE);
        findViewById(R.id.toast_root_layout3).setVisibility(View.GONE);
    }

    public void showLikeLimitationResetToast() {
        View layout = findViewById(R.id.toast_root_layout2);
        layout.setVisibility(View.VISIBLE);
        String text = getString(R.string.limitation_has_reset);
        ((TextView) layout.findViewById(R.id.message2_tv)).setText(text);
        // Hides itself after 1000 ms through the shared runnable.
        handler.postDelayed(runnable, 1000);
    }

    public void showDiscoverNextToast() {
        findViewById(R.id.toast_root_layout3).setVisibility(View.VISIBLE);
        handler.postDelayed(runnable, 1000);
    }

    public void showBlockWarningMessage() {
        BlockWarningAlertDialog alertdialog = new BlockWarningAlertDialog(this);
        alertdialog.show();
    }

    /**
     * OK dismisses the dialog and opens edit profile.
     */
    public void showBlockedUserMessage() {
        BlockedProfileAlertDialog alertdialog = new BlockedProfileAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showEditProfileScreen();
            }
        });
        alertdialog.show();
    }

    /**
     * days is passed to the dialog as text. OK dismisses the dialog and then steps back through
     * popBack.
     */
    public void showDeletedAccountProfile(String days) {
        DeletedAccountProfileAlertDialog alertdialog = new DeletedAccountProfileAlertDialog(this);
        alertdialog.setDays(days);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                popBack();
            }
        });
        alertdialog.show();
    }

    public void showUpdateRealProfileMessage() {
        FakeProfileAlertDialog alertdialog = new FakeProfileAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.edit_profile), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showEditProfileScreen();
            }
        });
        alertdialog.show();
    }

    public void showProfileBoomMessage() {
        ProfileBoomAlertDialog alertDialog = new ProfileBoomAlertDialog(this);
        alertDialog.setPositiveButton(getString(R.string.yeah), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showProfileBoomRemainingMessage() {
        ProfileBoomRemainingAlertDialog alertdialog = new ProfileBoomRemainingAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertdialog.show();
    }

    /**
     * Every button of this dialog and of the VIP, free and heart variants below leads to the
     * profile settings screen.
     */
    private void showProfileBoomVvipMessage() {
        ProfileBoomVvipAlertDialog alertdialog = new ProfileBoomVvipAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.boom_click), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.show();
    }

    private void showProfileBoomVipMessage() {
        ProfileBoomVipAlertDialog alertdialog = new ProfileBoomVipAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.show();
    }

    private void showProfileBoomVipFreeMessage() {
        ProfileBoomVipFreeAlertDialog alertdialog = new ProfileBoomVipFreeAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.free_boom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.setNegativeButton(getString(R.string.ul_boom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.show();
    }

    public void showInvitationDialog() {
        Intent intent = new Intent(this, FriendInviteActivity.class);
        startActivity(intent);
    }

    /**
     * Used both to unmatch and to report only. Submit maps unmatch reason code 1, 2 or 3 to a
     * localized string and any other code to an empty string. When unmatching, it stores that
     * reason with the time and deletes all four like entries in both directions. It then files a
     * report under the chosen reason's node and removes the cached chat in either case.
     */
    public void showMessageChattingUnmatchedDialog(final UserData receiver, final boolean isOnlyReport) {
        final MessageChattingUnmatchedDialog alertdialog = new MessageChattingUnmatchedDialog(this);
        alertdialog.isUnmatch(!isOnlyReport);
        alertdialog.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String unmatchReason = "";
                int unmatch = alertdialog.getUnMatchReason();
                if (unmatch == 1) {
                    unmatchReason = getString(R.string.swipedwrong);
                } else if (unmatch == 2) {
                    unmatchReason = getString(R.string.changed_mind);
                } else if (unmatch == 3) {
                    unmatchReason = getString(R.string.no_reason);
                }
                if (!isOnlyReport) {
                    UserData currentUser = RominApplication.getInstance().getCurrentUser();
                    UnmatchUser unmatchUser = new UnmatchUser(Calendar.getInstance().getTimeInMillis() + "", unmatchReason);
                    FirebaseDatabase.getInstance().getReference().child("unmatch_user").child(currentUser.getUid()).child(
                            receiver.getUid()).setValue(unmatchUser);
                    FirebaseDatabase.getInstance().getReference().child("double_likes_user").child((currentUser.getUid())).child(
                            receiver.getUid()).setValue(null);
                    FirebaseDatabase.getInstance().getReference().child("double_liked_by_user").child((receiver.getUid())).child(
                            currentUser.getUid()).setValue(null);
                    FirebaseDatabase.getInstance().getReference().child("likes_user").child((currentUser.getUid())).child(
                            receiver.getUid()).setValue(null);
                    FirebaseDatabase.getInstance().getReference().child("liked_by_user").child((receiver.getUid())).child(
                            currentUser.getUid()).setValue(null);
                }
                // Reports are stored with the reporter's id under the reported user's id, so
                // repeat reports from the same user overwrite one child and count once. Reason 1
                // counts as an inappropriate message; every other value, including 0, is filed as
                // a fake profile. The reporter id here comes from the activity's currentUser
                // field, not from the local declared in the unmatch block.
                SuspectUser suspectUser = new SuspectUser(Calendar.getInstance().getTimeInMillis() + "", alertdialog.getReportReason());
                if (alertdialog.getReportReason() == 1) {
                    FirebaseDatabase.getInstance().getReference().child("INAPPROPRIATE_MESSAGE").child(
                            receiver.getUid()).child(currentUser.getUid()).setValue(suspectUser);
                    DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("INAPPROPRIATE_MESSAGE").child(
                            receiver.getUid());
                    ValueEventListener postListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Once three or more distinct users have reported messages, the
                            // reported user's record is deleted from users and a copy is stored
                            // under BLOCKED_USER. The count is read only after this report has
                            // been written.
                            if (dataSnapshot.getChildrenCount() >= 3) {
                                FirebaseDatabase.getInstance().getReference().child("users").child((receiver.getUid())).setValue(null);
                                FirebaseDatabase.getInstance().getReference().child("BLOCKED_USER").child((receiver.getUid())).setValue(receiver);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            System.out.println("Database error");
                        }
                    };
                    mPostReference.addListenerForSingleValueEvent(postListener);
                } else {
                    FirebaseDatabase.getInstance().getReference().child("FAKE_PROFILE").child(
                            receiver.getUid()).child(currentUser.getUid()).setValue(suspectUser);
                    DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("FAKE_PROFILE").child(
                            receiver.getUid());
                    ValueEventListener postListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Three or more fake-profile reports mark the user as fake and write
                            // the passed receiver object back to users. loadUserDetail and
                            // loadAllUsers then leave that user out of discover, and while that
                            // user's cached record is fake, switchFragment limits them to the
                            // profile screens.
                            if (dataSnapshot.getChildrenCount() >= 3) {
                                receiver.setFakeProfile(true);
                                FirebaseDatabase.getInstance().getReference().child("users").child((receiver.getUid())).setValue(receiver);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            System.out.println("Database error");
                        }
                    };
                    mPostReference.addListenerForSingleValueEvent(postListener);
                }
                // The cached chat is removed whether the user unmatched or only reported.
                DataCache.removeChat(HomeFragmentActivity.this, receiver.getUid());
            }
        });
        alertdialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertdialog.show();
    }

    public void showProfileBoomVipHeartMessage() {
        ProfileBoomVipHeartAlertDialog alertdialog = new ProfileBoomVipHeartAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.heart_boom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.setNegativeButton(getString(R.string.ul_boom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.show();
    }

    private void showProfileBoomVipHeartRominMessage() {
        ProfileBoomVipHeartRominAlertDialog alertdialog = new ProfileBoomVipHeartRominAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.heart_boom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.setNegativeButton(getString(R.string.get_one_boom), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProfileSettingsScreen();
            }
        });
        alertdialog.show();
    }

    /**
     * The positive button, labelled no thanks, only closes the dialog; the negative button opens
     * heart refill details.
     */
    public void showDiscoverDoubleHeartMessage() {
        DiscoverDoubleHeartAlertDialog alertdialog = new DiscoverDoubleHeartAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertdialog.setNegativeButton(getString(R.string.i_want), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showHeartRefillDetailsScreen();
            }
        });
        alertdialog.show();
    }

    /**
     * A reset costs 10 hearts: 12 hearts become 2, pending likes are set to 50, the reset time is
     * set to now, and the reset toast shows. With fewer than 10 hearts the heart offer dialog
     * opens instead.
     */
    private void showDiscoverRefillMessage() {
        DiscoverRefillAlertDialog alertdialog = new DiscoverRefillAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.reset_ten_hearts), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                UserData currentUser = RominApplication.getInstance().getCurrentUser();
                if (currentUser.getNumberOfHeartsRemaining() >= 10) {
                    int heartRemaining = currentUser.getNumberOfHeartsRemaining();
                    heartRemaining = heartRemaining - 10;
                    currentUser.setNumberOfHeartsRemaining(heartRemaining);
                    currentUser.setLikesLastResetTime(Calendar.getInstance().getTimeInMillis());
                    currentUser.setPerPendingLikes(50);
                    FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
                    RominApplication.getInstance().setCurrentUser(currentUser);
                    showLikeLimitationResetToast();
                } else {
                    showDiscoverDoubleHeartMessage();
                }
            }
        });
        alertdialog.show();
    }

    /**
     * Both buttons show the discover-next toast; chatting also opens a chat with the liked user.
     */
    public void showDiscoverDoubleLikedMessage(final UserData userLiked) {
        DiscoverDoubleLikedAlertDialog alertdialog = new DiscoverDoubleLikedAlertDialog(this);
        alertdialog.setTitleName(userLiked.getUsername());
        alertdialog.setPositiveButton(getString(R.string.chatting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showDiscoverNextToast();
                Bundle bundle = new Bundle();
                bundle.putSerializable("Data", userLiked);
                showChatWindowScreen(bundle);
            }
        });
        alertdialog.setNegativeButton(getString(R.string.discovering), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showDiscoverNextToast();
            }
        });
        alertdialog.show();
    }

    public void showProfileSettingDeleteAccountMessage() {
        ProfileSettingDeleteAccountAlertDialog alertdialog = new ProfileSettingDeleteAccountAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveDeleteData();
            }
        });
        alertdialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertdialog.show();
    }

    /**
     * Resets HomeFragment's static tab index and notification flag so the next login starts fresh.
     * It then clears the cached user, cancels every notification of the app and returns to
     * LoginActivity.
     */
    public void logoutUser() {
        HomeFragment.lastIndex = 0;
        HomeFragment.isAlreadyNotificationShown = false;
        RominApplication.getInstance().removeUserFromCache();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The copy under deleted_account is written from the cached object before the users entry is
     * deleted. Logout runs even when no user is cached.
     */
    private void saveDeleteData() {
        UserData currentUser = RominApplication.getInstance().getCurrentUser();
        if (currentUser != null) {
            FirebaseDatabase.getInstance().getReference().child("deleted_account_on").child(currentUser.getUid()).setValue(Calendar.getInstance().getTimeInMillis());
            FirebaseDatabase.getInstance().getReference().child("deleted_account").child(currentUser.getUid()).setValue(currentUser);
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(null);
        }
        logoutUser();
    }

    /**
     * Runs when all four like maps are empty or the guard has been cleared. It reads likes_user
     * for the current user and then chains to checkDoubleLikes, checkLikedBy and
     * checkDoubleLikedBy, each started from the previous step's data callback, so a cancelled read
     * stops the rest of the chain. Each step loads only users not already in its map.
     */
    public void checkLikes() {
        if (!(iLikedUsersHM.size() > 0 || iDoubleLikedUsersHM.size() > 0 || othersLikedMeUsersHM.size() > 0 || othersDoubleLikedMeUsersHM.size() > 0)
                || !isListenerAlreadySet) {
            if (isActive) {
                currentUser = RominApplication.getInstance().getCurrentUser();
                if (currentUser != null) {
                    DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("likes_user").child(currentUser.getUid());
                    likesListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Likes expire after 72 hours: 72 * 60 * 60 * 1000 = 259,200,000 ms,
                            // which still fits in an int. An expired like is removed in both
                            // directions, the liked id is taken out of the current user's viewed
                            // list so that user can appear in discover again, and the map entry is
                            // dropped. Stored values must be millisecond strings, or parseLong
                            // throws inside the callback.
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                long time = Long.parseLong(snapshot.getValue(String.class));
                                UserData currentUser = RominApplication.getInstance().getCurrentUser();
                                String uid = snapshot.getKey();
                                if ((currentTime - time) >= (72 * 60 * 60 * 1000)) {
                                    FirebaseDatabase.getInstance().getReference().child("likes_user").child(currentUser.getUid()).child(uid).setValue(null);
                                    FirebaseDatabase.getInstance().getReference().child("liked_by_user").child(uid).child(currentUser.getUid()).setValue(
                                            null);
                                    String viewedUser = currentUser.getViewedUser().replace(uid, "");
                                    currentUser.setViewedUser(viewedUser);
                                    RominApplication.getInstance().setCurrentUser(currentUser);
                                    FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
                                    iLikedUsersHM.remove(uid);
                                } else {
                                    if (!iLikedUsersHM.containsKey(uid)) {
                                        loadUserDetail(uid, SCREENINDEX_LIKES);
                                    }
                                }
                            }
                            // Removing the listener after the first delivery makes this a single
                            // read. The next check starts once the loop has requested all lookups,
                            // not once those lookups finish.
                            mPostReference.removeEventListener(likesListener);
                            checkDoubleLikes();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            System.out.println("Database error");
                        }
                    };
                    mPostReference.addValueEventListener(likesListener);
                    // Set when the chain starts, not when it finishes.
                    isListenerAlreadySet = true;
                }
            }
        }
    }

    /**
     * Uses the currentUser field set by checkLikes. Double likes have no expiry, and only keys not
     * already in the map are loaded.
     */
    private void checkDoubleLikes() {
        if (isActive) {
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("double_likes_user").child(
                    currentUser.getUid());
            doubleLikesListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        String uid = snapshot.getKey();
                        if (!iDoubleLikedUsersHM.containsKey(uid)) {
                            loadUserDetail(uid, SCREENINDEX_DOUBLE_LIKES);
                        }
                    }
                    mPostReference.removeEventListener(doubleLikesListener);
                    checkLikedBy();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("Database error");
                }
            };
            mPostReference.addValueEventListener(doubleLikesListener);
        }
    }

    /**
     * Incoming likes older than 72 hours are deleted in both directions and passed to
     * loadUserDetail with the removed-viewed index, which strips the current user's id from the
     * liker's viewed list. Newer likes not yet in the map are loaded into othersLikedMeUsersHM.
     */
    private void checkLikedBy() {
        if (isActive) {
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("liked_by_user").child(
                    currentUser.getUid());
            likedByListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        long time = Long.parseLong(snapshot.getValue(String.class));
                        UserData currentUser = RominApplication.getInstance().getCurrentUser();
                        String uid = snapshot.getKey();
                        if ((currentTime - time) >= (72 * 60 * 60 * 1000)) {
                            FirebaseDatabase.getInstance().getReference().child("liked_by_user").child(
                                    currentUser.getUid()).child(uid).setValue(null);
                            FirebaseDatabase.getInstance().getReference().child("likes_user").child(uid).child(currentUser.getUid()).setValue(
                                    null);
                            loadUserDetail(uid, SCREENINDEX_REMOVED_VIEWED);
                        } else {
                            if (!othersLikedMeUsersHM.containsKey(uid)) {
                                loadUserDetail(uid, SCREENINDEX_LIKEDBY);
                            }
                        }
                    }
                    mPostReference.removeEventListener(likedByListener);
                    checkDoubleLikedBy();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("Database error");
                }
            };
            mPostReference.addValueEventListener(likedByListener);
        }
    }

    /**
     * Last step of the chain. It reads keys only, applies no expiry and starts nothing after
     * itself.
     */
    private void checkDoubleLikedBy() {
        if (isActive) {
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("double_liked_by_user").child(
                    currentUser.getUid());
            doubleLikedByListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        String uid = snapshot.getKey();
                        if (!othersDoubleLikedMeUsersHM.containsKey(uid)) {
                            loadUserDetail(uid, SCREENINDEX_DOUBLE_LIKEDBY);
                        }
                    }
                    mPostReference.removeEventListener(doubleLikedByListener);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("Database error");
                }
            };
            mPostReference.addValueEventListener(doubleLikedByListener);
        }
    }

    /**
     * The positive button, labelled cancel, only closes the dialog; the negative button, labelled
     * OK, spends one heart. Example: 1 heart becomes 0, the uid is appended to
     * viewPermissionGranted so later calls pass the check in showFriendProfileScreen, and the
     * profile opens. With 0 hearts the heart offer dialog appears.
     */
    public void showMessageWhoILikedSeeMessage(final String uid, final Bundle bundle) {
        MessageWhoILikedSeeAlertDialog alertdialog = new MessageWhoILikedSeeAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertdialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                UserData currentUser = RominApplication.getInstance().getCurrentUser();
                int hearts = currentUser.getNumberOfHeartsRemaining();
                if (hearts >= 1) {
                    currentUser.setNumberOfHeartsRemaining(hearts - 1);
                    String viewed = currentUser.getViewPermissionGranted();
                    viewed = viewed + "," + uid;
                    currentUser.setViewPermissionGranted(viewed);
                    RominApplication.getInstance().setCurrentUser(currentUser);
                    FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).setValue(currentUser);
                    showFriendProfileScreen(bundle);
                } else {
                    showDiscoverDoubleHeartMessage();
                }
            }
        });
        alertdialog.show();
    }

    @Override
    public void showLocationTurnonAlertMessage() {
        // Before home is added (sign-in and profile setup), HomeFragment's own resume shows it later.
        if (HomeFragment.getInstance().isAdded()) {
            HomeFragment.getInstance().showLocationTurnonAlertMessage();
        }
    }

    /**
     * Shows the tutorial pager once per install. IS_FIRST is saved as true as soon as the pager is
     * set up, so later calls just hide the layout, even if the user left before finishing.
     */
    @Override
    public void showTutorialScreen() {
        if (!PreferenceManager.getDefaultSharedPreferences(HomeFragmentActivity.this).getBoolean("IS_FIRST", false)) {
            findViewById(R.id.tutorial_layout).setVisibility(View.VISIBLE);
            viewPager = (ViewPager) findViewById(R.id.tutorial_vp);
            tutorialNextTv = (TextView) findViewById(R.id.next_btn);
            tutorialPrevTv = (TextView) findViewById(R.id.prev_btn);

            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            TutorialPageAdapter tutorialPageAdapter = new TutorialPageAdapter(this);
            viewPager.setAdapter(tutorialPageAdapter);
            PreferenceManager.getDefaultSharedPreferences(HomeFragmentActivity.this).edit().putBoolean("IS_FIRST", true).commit();
            indicator.setViewPager(viewPager);

            tutorialNextTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveViewPager(1);
                }
            });

            tutorialPrevTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveViewPager(-1);
                }
            });

            findViewById(R.id.get_start_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Called with 0 on every page change, so the buttons are restyled for the new
                    // position without moving the pager again.
                    moveViewPager(0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Clamps the target position to 0..4 and restyles the buttons. At 0 the previous button turns
     * gray, and at 4 the get-started button appears; otherwise both buttons use the accent colour
     * and get-started is hidden. Example: at position 3, moving by 1 gives 4, which shows
     * get-started and moves there; at 4, moving by 1 stays at 4.
     */
    private void moveViewPager(int movingBy) {
        int currentPosition = viewPager.getCurrentItem();
        tutorialPrevTv.setTextColor(getResources().getColor(R.color.colorAccent));
        tutorialNextTv.setTextColor(getResources().getColor(R.color.colorAccent));
        findViewById(R.id.get_start_btn).setVisibility(View.GONE);
        currentPosition = currentPosition + movingBy;
        if (currentPosition <= 0) {
            currentPosition = 0;
            tutorialPrevTv.setTextColor(getResources().getColor(R.color.circle_gray));
        } else if (currentPosition >= 4) {
            findViewById(R.id.get_start_btn).setVisibility(View.VISIBLE);
            currentPosition = 4;
        }
        if (movingBy != 0) {
            viewPager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Updated by switchFragment. After the update, currentFragment is the fragment being shown, so
     * its class name becomes the back-stack entry name that popBack checks.
     */
    Fragment currentFragment, prevFragment;

    /**
     * While the cached user is flagged as fake, only EditProfileFragment and MyProfileFragment can
     * be shown; any other request opens the update-profile dialog and changes nothing. Otherwise
     * the fragment replaces the content container, tagged with its simple class name, and the
     * transaction is added to the back stack. commitAllowingStateLoss lets the commit go through
     * even after state has been saved, as can happen from async callbacks.
     */
    private void switchFragment(Fragment fragment, ScreenSwitchAnimation anim) {
        if (RominApplication.getInstance().getCurrentUser() != null && RominApplication.getInstance().getCurrentUser().isFakeProfile()) {
            if (!fragment.getClass().getSimpleName().equalsIgnoreCase(EditProfileFragment.class.getSimpleName()) &&
                    !fragment.getClass().getSimpleName().equalsIgnoreCase(MyProfileFragment.class.getSimpleName())) {
                showUpdateRealProfileMessage();
            } else {
                prevFragment = currentFragment;
                currentFragment = fragment;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                boolean isAdd = false;
                switch (anim) {
                    case PUSH:
                        ft.setCustomAnimations(R.anim.push_start, R.anim.push_end);
                        break;
                    case POP:
                        ft.setCustomAnimations(R.anim.pop_start, R.anim.pop_end);
                        break;
                    case BOTH:
                        ft.setCustomAnimations(R.anim.push_start, R.anim.push_end, R.anim.pop_start, R.anim.pop_end);
                        break;
                    case ZOOM:
                        ft.setCustomAnimations(R.anim.zoom_out, R.anim.stay, 0, R.anim.zoom_in);
                        break;
                    case SLIDE_BOTTOM_UP:
                        isAdd = false;
                        ft.setCustomAnimations(R.anim.slide_out_up, R.anim.stay, 0, R.anim.slide_in_up);
                        break;
                    default:
                        break;
                }
                // Every case leaves isAdd false, so the replace branch is the one taken.
                if (isAdd) {
                    ft.add(R.id.content_main, fragment, fragment.getClass().getSimpleName());
                } else {
                    ft.replace(R.id.content_main, fragment, fragment.getClass().getSimpleName());
                }
                ft.addToBackStack(currentFragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
            }
        } else {
            prevFragment = currentFragment;
            currentFragment = fragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            boolean isAdd = false;
            switch (anim) {
                case PUSH:
                    ft.setCustomAnimations(R.anim.push_start, R.anim.push_end);
                    break;
                case POP:
                    ft.setCustomAnimations(R.anim.pop_start, R.anim.pop_end);
                    break;
                case BOTH:
                    ft.setCustomAnimations(R.anim.push_start, R.anim.push_end, R.anim.pop_start, R.anim.pop_end);
                    break;
                case ZOOM:
                    ft.setCustomAnimations(R.anim.zoom_out, R.anim.stay, 0, R.anim.zoom_in);
                    break;
                case SLIDE_BOTTOM_UP:
                    isAdd = false;
                    ft.setCustomAnimations(R.anim.slide_out_up, R.anim.stay, 0, R.anim.slide_in_up);
                    break;
                default:
                    break;
            }
            if (isAdd) {
                ft.add(R.id.content_main, fragment, fragment.getClass().getSimpleName());
            } else {
                ft.replace(R.id.content_main, fragment, fragment.getClass().getSimpleName());
            }
            ft.addToBackStack(currentFragment.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Back navigation depends on back-stack depth. With more than one entry it pops once and, when
     * a user is signed in, keeps popping past profile settings, verification and incognito
     * screens. With no entries the activity closes. With one entry it closes on home; for
     * verification screens it closes or returns to login depending on sign-in; any other single
     * screen is popped and replaced by home, or by login when signed out.
     */
    public void popBack() {
        closeToast();
        findViewById(R.id.profileRelativeLayout).setVisibility(View.GONE);
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 1) {
            getSupportFragmentManager().popBackStackImmediate();
            if (RominApplication.getInstance().getCurrentUser() != null) {
                String prevTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                if (prevTag.equalsIgnoreCase(ProfileSettingsFragment.class.getSimpleName())
                        || prevTag.equalsIgnoreCase(EmailVerificationFragment.class.getSimpleName())
                        || prevTag.equalsIgnoreCase(IncognitoFragment.class.getSimpleName())
                        || prevTag.equalsIgnoreCase(PhoneVerificationFragment.class.getSimpleName())) {
                    // Recursion repeats until the top entry is not a setup screen or only one
                    // entry is left.
                    popBack();
                }
            }
        } else if (count == 0) {
            finish();
        } else {
            String prevTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            if (prevTag.equalsIgnoreCase(HomeFragment.class.getSimpleName())) {
                finish();
            } else if (prevTag.equalsIgnoreCase(PhoneVerificationFragment.class.getSimpleName())) {
                if (RominApplication.getInstance().getCurrentUser() != null) {
                    finish();
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else if (prevTag.equalsIgnoreCase(EmailVerificationFragment.class.getSimpleName())) {
                if (RominApplication.getInstance().getCurrentUser() != null) {
                    finish();
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                getSupportFragmentManager().popBackStackImmediate();
                if (RominApplication.getInstance().getCurrentUser() != null) {
                    showHomeScreen(true);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * With a known device location, the coordinates go into the cached user, the users node and
     * GeoFire, and then discover reloads. If latitude or longitude is still 0, it falls back to
     * the position stored under geo_fire/uid/l, taking the first child as latitude and the second
     * as longitude, which is how GeoFire stores them. It repeats the same steps if both values
     * come out non-zero.
     */
    @Override
    public void saveLocation() {
        if (RominApplication.getInstance().getCurrentUser() != null) {
            if (currentLongitude != 0 && currentLatitude != 0) {
                UserData userData = RominApplication.getInstance().getCurrentUser();
                userData.setCurrentLng(currentLongitude);
                userData.setCurrentLat(currentLatitude);
                FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                RominApplication.getInstance().setCurrentUser(userData);
                GeoLocation myGeoLocation = new GeoLocation(userData.getCurrentLat(), userData.getCurrentLng());
                geoFire.setLocation(userData.getUid(), myGeoLocation);
                loadDiscoverUsersData();
            } else {
                final UserData userData = RominApplication.getInstance().getCurrentUser();
                DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("geo_fire").child(userData.getUid()).child("l");
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                            int index = 0;
                            for (DataSnapshot dsh : dataSnapshot.getChildren()) {
                                if (index == 0) {
                                    currentLatitude = dsh.getValue(Double.class);
                                } else if (index == 1) {
                                    currentLongitude = dsh.getValue(Double.class);
                                }
                                index++;
                            }
                            if (currentLatitude != 0 && currentLongitude != 0) {
                                userData.setCurrentLng(currentLongitude);
                                userData.setCurrentLat(currentLatitude);
                                FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                                RominApplication.getInstance().setCurrentUser(userData);
                                GeoLocation myGeoLocation = new GeoLocation(userData.getCurrentLat(), userData.getCurrentLng());
                                geoFire.setLocation(userData.getUid(), myGeoLocation);
                                loadDiscoverUsersData();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        System.out.println("Database error");
                    }
                };
                mPostReference.addListenerForSingleValueEvent(postListener);
            }
        }
    }

    /**
     * While an EditProfileFragment instance exists, back is handed to its saveAndClose(true)
     * instead of popBack.
     */
    @Override
    public void onBackPressed() {
        if (EditProfileFragment.getInstance() != null) {
            EditProfileFragment.getInstance().saveAndClose(true);
        } else {
            popBack();
        }
    }
}
