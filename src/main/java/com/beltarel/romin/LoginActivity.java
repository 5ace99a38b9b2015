/*
 * Runs the sign-in screen: a guide pager with prev/next labels, plus Facebook, phone and email
 * buttons that initializeFacebook binds inside a view handed in by the caller. Phone and email
 * just open HomeFragmentActivity with a "Data" extra of 1 or 2. A Facebook login result reaches
 * callbackManager through onActivityResult, is exchanged for a Firebase credential, and then the
 * Realtime Database is read in a chain of single reads: users, then BLOCKED_USER, then
 * deleted_account_on and possibly deleted_account. Each chain ends by opening the home screen,
 * showing a blocked or deleted-account dialog, or writing a new user record. The progress dialog
 * field is shared: the Facebook button click shows it and the login callbacks dismiss it.
 */
package com.beltarel.romin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.adapter.LoginPagerAdapter;
import com.beltarel.romin.dialog.BlockedProfileAlertDialog;
import com.beltarel.romin.dialog.DeletedAccountProfileAlertDialog;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.widget.CirclePageIndicator;
import com.beltarel.romin.widget.MyButton;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;

public class LoginActivity extends BaseActivity {
    /**
     * Created in initializeControl, so it stays null until initializeFacebook has run;
     * onActivityResult checks for that.
     */
    CallbackManager callbackManager;
    LoginButton facebookLoginMainButton;
    MyButton facebookLoginButton, emailButton, phoneLoginButton;
    /**
     * Static so the guide page is kept across recreations of this activity in the same process;
     * written by moveViewPager and restored in guideScreenSetup.
     */
    private static int lastScreenIndex = 0;
    ViewPager viewPager;
    private TextView guideNextTv, guidePrevTv;
    /**
     * True once initializeFacebook has bound the buttons; reset whenever the activity pauses.
     */
    boolean isAlreadyFacebookSetup = false;
    /**
     * Progress dialog shown on a Facebook button click and dismissed by the Facebook callbacks or
     * by signIntoRominServer.
     */
    private ProgressDialog dialog;
    private FirebaseAuth mAuth;
    boolean isError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before Profile and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);
        mAuth = FirebaseAuth.getInstance();
        guideScreenSetup();
        // Any Facebook session left from before is logged out, so a login here always goes through
        // the Facebook flow again.
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            LoginManager.getInstance().logOut();
        }
    }


    /**
     * BaseActivity hooks left empty: the login screen shows no tutorial and does not prompt for or
     * store location.
     */
    @Override
    public void showTutorialScreen() {

    }

    @Override
    public void showLocationTurnonAlertMessage() {

    }

    @Override
    public void saveLocation() {

    }


    @Override
    protected void onPause() {
        super.onPause();
        isAlreadyFacebookSetup = false;
    }

    /**
     * Expects loginView to contain the four button ids looked up in initializeControl, which must
     * run first because every listener below uses the fields it sets.
     */
    public void initializeFacebook(View loginView) {
        initializeControl(loginView);
        // The front button forwards its click to the Facebook LoginButton, so both start the same
        // login.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookLoginMainButton.performClick();
            }
        });
        // Registers the login callback on the CallbackManager just created in initializeControl.
        loginWithFb();

        phoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Data 1 marks a phone login; finish() removes this screen so Back does not return
                // to it.
                Intent phonelogin = new Intent(LoginActivity.this, HomeFragmentActivity.class);
                phonelogin.putExtra("Data", 1);
                startActivity(phonelogin);
                finish();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emaillogin = new Intent(LoginActivity.this, HomeFragmentActivity.class);
                // Data 2 marks an email login, read by HomeFragmentActivity the same way as the
                // phone value.
                emaillogin.putExtra("Data", 2);
                startActivity(emaillogin);
                finish();
            }
        });

        // Extra work on each Facebook button click: clear an old session and put up the signing-in
        // dialog that the callbacks later close.
        facebookLoginMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    LoginManager.getInstance().logOut();
                }
                // Only one progress dialog is kept; an open one is closed before a new one
                // replaces it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                // If the dialog cannot be created or shown, the error is only printed and login
                // goes on without it.
                try {
                    dialog = new ProgressDialog(LoginActivity.this);
                    dialog.setMessage(getString(R.string.signing_in));
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        isAlreadyFacebookSetup = true;
    }

    /**
     * Binds the pager, its indicator and the prev/next labels, then restores the saved page.
     */
    private void guideScreenSetup() {
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        guideNextTv = (TextView) findViewById(R.id.next_btn);
        guidePrevTv = (TextView) findViewById(R.id.prev_btn);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        LoginPagerAdapter loginPagerAdapter = new LoginPagerAdapter(this);
        viewPager.setAdapter(loginPagerAdapter);
        indicator.setViewPager(viewPager);

        guideNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveViewPager(1);
            }
        });
        guidePrevTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveViewPager(-1);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe refreshes the labels and the saved index with a zero move, so the pager
                // is not moved a second time.
                moveViewPager(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is already attached, so restoring a non-zero page fires onPageSelected and
        // sets the labels for that page.
        viewPager.setCurrentItem(lastScreenIndex);
    }

    /**
     * Moves by the given step, clamps to pages 0 to 3 and hides the label at either end. Example:
     * on page 2, Next gives 3, which is saved, Next is hidden and the pager goes to 3; the
     * onPageSelected(3) that follows runs this again with 0, keeps 3 and hides Next again.
     */
    private void moveViewPager(int movingBy) {
        int currentPosition = viewPager.getCurrentItem();
        // Both labels are shown first so that only the one at a reached end ends up hidden.
        guidePrevTv.setVisibility(View.VISIBLE);
        guideNextTv.setVisibility(View.VISIBLE);
        currentPosition = currentPosition + movingBy;
        // The index is saved before clamping, so a step past an end can store -1 or 4.
        lastScreenIndex = currentPosition;
        if (currentPosition <= 0) {
            currentPosition = 0;
            guidePrevTv.setVisibility(View.GONE);
        } else if (currentPosition >= 3) {
            currentPosition = 3;
            guideNextTv.setVisibility(View.GONE);
        }
        // Only the button clicks move the pager; the zero step from onPageSelected only updates
        // the labels.
        if (movingBy != 0) {
            viewPager.setCurrentItem(currentPosition);
        }
    }


    private void initializeControl(View loginView) {
        facebookLoginMainButton = (LoginButton) loginView.findViewById(R.id.facebook_login_rear_btn);
        facebookLoginButton = (MyButton) loginView.findViewById(R.id.facebook_login_front_btn);
        emailButton = (MyButton) loginView.findViewById(R.id.email_btn);
        phoneLoginButton = (MyButton) loginView.findViewById(R.id.phone_btn);
        // A new CallbackManager is made on each call, and loginWithFb registers on this latest
        // one.
        callbackManager = CallbackManager.Factory.create();
    }

    private void loginWithFb() {
        // Facebook read permissions requested at login: public profile, email and photos.
        facebookLoginMainButton.setReadPermissions("public_profile", "email", "user_photos");
        facebookLoginMainButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The progress dialog stays up until signIntoRominServer closes it after the
                // Firebase sign-in.
                handleFacebookAccessToken(loginResult.getAccessToken());

            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Login has been cancelled by user",
                        Toast.LENGTH_SHORT).show();
                // Closes the dialog opened by the button click.
                dialog.dismiss();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(LoginActivity.this, "Login Error\n" + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }

    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(LoginActivity.class.getSimpleName(), "handleFacebookAccessToken:" + token);
        // Turns the Facebook token string into a Firebase credential.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        // Registering with the activity ties the listener to its lifecycle, so the result is not
        // delivered once the activity has stopped.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(LoginActivity.class.getSimpleName(), "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            signIntoRominServer(user, 0);
                        } else {
                            Log.w(LoginActivity.class.getSimpleName(), "signInWithCredential:failure", task.getException());
                            Toast.makeText(LoginActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            // A null user makes signIntoRominServer show the Facebook error toast.
                            signIntoRominServer(null, 0);
                        }

                    }
                });
    }


    /**
     * type 0 is the Facebook path, which looks the user up; any other type goes straight to the
     * home screen with type as the Data extra. The progress dialog is dismissed first on every
     * path.
     */
    private void signIntoRominServer(FirebaseUser user, int type) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (type == 0) {
            if (user != null) {

                // One read of users/<uid>; the listener is not kept after it fires.
                DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        boolean isFound = false;
                        // Null when there is no record under this uid.
                        UserData userFrom = dataSnapshot.getValue(UserData.class);
                        if (userFrom != null) {
                            RominApplication.getInstance().setCurrentUser(userFrom);
                            isFound = true;
                            // Subscribes to a messaging topic named "R" plus the uid.
                            FirebaseMessaging.getInstance().subscribeToTopic("R" + userFrom.getUid());
                            Intent intent = new Intent(LoginActivity.this, HomeFragmentActivity.class);
                            // The user's premium type goes in the same Data extra that phone and
                            // email logins fill with 1 or 2.
                            intent.putExtra("Data", userFrom.getPremiumType());
                            startActivity(intent);
                            finish();

                        }
                        if (!isFound) {
                            // No user record yet, so the blocked list is checked before anything
                            // is created.
                            checkForBlockedUser(user);

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed read only shows a toast; the user stays on this screen.
                        System.out.println("Database error");
                        Toast.makeText(LoginActivity.this, R.string.database_error, Toast.LENGTH_SHORT).show();
                    }
                };
                mPostReference.addListenerForSingleValueEvent(postListener);
            } else {
                Toast.makeText(this, "Error while login with Facebook. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(this, HomeFragmentActivity.class);
            intent.putExtra("Data", type);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Any record under BLOCKED_USER/<uid> shows the blocked dialog; otherwise the deleted-account
     * check runs.
     */
    private void checkForBlockedUser(final FirebaseUser user) {
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("BLOCKED_USER").child(user.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserData blockedUser = dataSnapshot.getValue(UserData.class);
                if (blockedUser != null) {
                    showBlockedUserMessage();
                } else {
                    checkForDeletedUser(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
                Toast.makeText(LoginActivity.this, R.string.database_error, Toast.LENGTH_SHORT).show();
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * deleted_account_on/<uid> holds a millisecond timestamp. No value or a value of 0 or less
     * registers a new user. Less than 30 whole days ago shows the days left. From 30 days on, or a
     * time in the future, the archived record in deleted_account is restored.
     */
    private void checkForDeletedUser(final FirebaseUser user) {
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("deleted_account_on").child(user.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    doRegisterAndLoginIntoRomin(user);
                } else {
                    long value = snapshot.getValue(Long.class);
                    if (value > 0) {
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        // Whole days elapsed, truncated: 1000*60*60*24 is 86,400,000 ms, which
                        // fits in an int. Example: 10.5 days ago gives 10, so the dialog shows 20.
                        int daysWent = (int) ((currentTime - value) / (1000 * 60 * 60 * 24));
                        if (daysWent >= 0 && daysWent < 30) {
                            int days = (30 - daysWent);
                            showDeletedAccountProfile("" + days);

                        } else {
                            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("deleted_account").child(user.getUid());
                            ValueEventListener postListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    UserData userData = dataSnapshot.getValue(UserData.class);
                                    if (userData != null) {
                                        // Restore: the archived record is written back to users
                                        // and both deleted-account nodes are cleared, then login
                                        // goes on as that user.
                                        FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                                        FirebaseDatabase.getInstance().getReference().child("deleted_account").child(userData.getUid()).setValue(null);
                                        FirebaseDatabase.getInstance().getReference().child("deleted_account_on").child(userData.getUid()).setValue(null);
                                        RominApplication.getInstance().setCurrentUser(userData);
                                        FirebaseMessaging.getInstance().subscribeToTopic("R" + userData.getUid());
                                        Intent intent = new Intent(LoginActivity.this, HomeFragmentActivity.class);
                                        intent.putExtra("Data", userData.getPremiumType());
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // No archived record, so the user is registered as new.
                                        doRegisterAndLoginIntoRomin(user);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    System.out.println("Database error");
                                    Toast.makeText(LoginActivity.this, R.string.database_error, Toast.LENGTH_SHORT).show();
                                }
                            };
                            mPostReference.addListenerForSingleValueEvent(postListener);
                        }
                    } else {
                        doRegisterAndLoginIntoRomin(user);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
                Toast.makeText(LoginActivity.this, R.string.database_error, Toast.LENGTH_SHORT).show();
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Shows how many days are left on the deleted account; OK closes the dialog and this activity.
     */
    public void showDeletedAccountProfile(String days) {
        DeletedAccountProfileAlertDialog alertdialog = new DeletedAccountProfileAlertDialog(this);
        alertdialog.setDays(days);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertdialog.show();
    }

    /**
     * Builds a fresh record from the Firebase user with "Facebook" as the login source and NORMAL
     * premium type, and writes it over users/<uid>. The write is not awaited; the home screen
     * opens at once.
     */
    private void doRegisterAndLoginIntoRomin(FirebaseUser user) {
        UserData userData = new UserData(user.getUid(), user.getDisplayName(), "Facebook", user.getEmail(), user.getPhoneNumber(), "",
                "", user.getUid(), false, UserData.PREMIUMTYPE.NORMAL.ordinal(),"");
        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).setValue(userData);
        FirebaseMessaging.getInstance().subscribeToTopic("R"+userData.getUid());
        RominApplication.getInstance().setCurrentUser(userData);
        Intent intent = new Intent(this, HomeFragmentActivity.class);
        intent.putExtra("Data", userData.getPremiumType());
        startActivity(intent);
        finish();
    }


    /**
     * OK closes the dialog and this activity, so a blocked user cannot go on from here.
     */
    public void showBlockedUserMessage() {
        BlockedProfileAlertDialog alertdialog = new BlockedProfileAlertDialog(this);
        alertdialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertdialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Facebook SDK, which calls the callback set in loginWithFb; before
        // initializeFacebook there is nothing to forward to.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }
}
