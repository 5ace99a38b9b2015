/*
 * Runs the phone-number sign-in screen: the user picks a country dialing prefix and types a
 * number, Firebase phone auth sends or instantly verifies a one-time code, and six one-character
 * boxes collect that code. The get-code button starts verification. Its callbacks store the
 * verification id or a ready-made credential and start a three-minute countdown, driven by a
 * Handler and a self-reposting Runnable, which asks for a new code when it runs out. Continue, or
 * automatic verification, leads to Firebase sign-in. The user is then looked up in the realtime
 * database under users, BLOCKED_USER, deleted_account_on and deleted_account in turn, and the host
 * activity is told which screen to show. The progress dialog, the countdown state and the
 * verification fields are shared by these asynchronous callbacks.
 */
package com.beltarel.romin.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.LoginActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.Country;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.CountryToPhonePrefix;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.util.SmsListener;
import com.beltarel.romin.util.SmsReceiver;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps its own Activity reference for every toast, dialog, permission request and screen switch.
 * It is set in onAttach and again in onCreateView. The database callbacks cast it to
 * HomeFragmentActivity, so the fragment must be hosted by that activity.
 */
public class PhoneVerificationFragment extends Fragment{
    private EditText mobileNumberEt;
    private TextView countryCodeTv;
    private View view;
    private Activity activity;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private EditText codetext1;
    private EditText codetext2;
    private EditText codetext3;
    private EditText codetext4;
    private EditText codetext5;
    private EditText codetext6;
    private Button continueBtn;
    private Button getCodeBtn;
    private TextView getresendotp;
    /**
     * Progress dialog shown while signing in. Every path that ends or fails dismisses it and sets
     * it to null, so the null checks stop a second dismiss.
     */
    private ProgressDialog dialog;

    private TextView countDownTV;
    private Date countDownTime;
    private Handler handler;
    /**
     * Milliseconds left before the code times out: 180000 ms is three minutes, and each tick takes
     * 1000. onCodeSent resets it.
     */
    private int totalTiming = 180000;
    /**
     * The same mm:ss pattern parses the starting 03:00 and formats each tick, so one Date field
     * works as a minute-and-second counter.
     */
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_phone_verification, container, false);
        activity = getActivity();
        countryCodeTv = view.findViewById(R.id.country_code_tv);
        mobileNumberEt = view.findViewById(R.id.mobile_number_et);
        mobileNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit to the number makes the typed code stale. resetValues clears the boxes,
                // and their own watchers then move focus backward, so focus is put back on the
                // number field afterwards.
                resetValues();
                mobileNumberEt.requestFocus();
            }
        });
        countryCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryCodesMenu(countryCodeTv);
            }
        });
        // Runs after activity is assigned above, because the permission check needs it.
        checkAndRequestPermissions();

        codetext1 = view.findViewById(R.id.codetext1);
        codetext2 = view.findViewById(R.id.codetext2);
        codetext3 = view.findViewById(R.id.codetext3);
        codetext4 = view.findViewById(R.id.codetext4);
        codetext5 = view.findViewById(R.id.codetext5);
        codetext6 = view.findViewById(R.id.codetext6);
        countDownTV = view.findViewById(R.id.count_down_tv);
        countDownTV.setVisibility(View.GONE);
        // Each box gets its own watcher, which knows its box and moves focus forward or back.
        codetext1.addTextChangedListener(new CustomTextWatcher(codetext1));
        codetext2.addTextChangedListener(new CustomTextWatcher(codetext2));
        codetext3.addTextChangedListener(new CustomTextWatcher(codetext3));
        codetext4.addTextChangedListener(new CustomTextWatcher(codetext4));
        codetext5.addTextChangedListener(new CustomTextWatcher(codetext5));
        codetext6.addTextChangedListener(new CustomTextWatcher(codetext6));
        continueBtn = view.findViewById(R.id.continue_btn);
        getCodeBtn = view.findViewById(R.id.get_code_btn);
        getresendotp = view.findViewById(R.id.re_send_otp);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue needs all six boxes filled; a single empty box only shows a toast.
                if (codetext1.getText().toString().isEmpty() || codetext2.getText().toString().isEmpty() ||
                        codetext3.getText().toString().isEmpty() || codetext4.getText().toString().isEmpty() ||
                        codetext5.getText().toString().isEmpty() || codetext6.getText().toString().isEmpty()) {
                    Toast.makeText(activity, R.string.phone_until_otp, Toast.LENGTH_SHORT).show();
                } else {
                    // Joins the boxes in order, so boxes holding 1, 2, 3, 4, 5, 6 give "123456".
                    String code = codetext1.getText().toString() + codetext2.getText().toString() + codetext3.getText().toString() +
                            codetext4.getText().toString() + codetext5.getText().toString() + codetext6.getText().toString();



                    // mVerificationId is set only in onCodeSent and is null before that. Continue
                    // is enabled only by onCodeSent and onVerificationCompleted; after an instant
                    // verification with no code sent, the credential it gave is used.
                    PhoneAuthCredential credential = mVerificationId == null ? mCredential : PhoneAuthProvider.getCredential(mVerificationId, code);
                    signInWithPhoneAuthCredential(credential);

                }

            }
        });

        // The dint_get_code_layout row and the resend text both just simulate a tap on the
        // get-code button, so all three share one request path.
        view.findViewById(R.id.dint_get_code_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCodeBtn.performClick();
            }
        });

        // Continue stays disabled until onCodeSent or onVerificationCompleted enables it.
        setContinueButtonEnabled(false);

        // Preselects the prefix whose short form matches the device locale's country, ignoring
        // case, and stops at the first match. If nothing matches, the label keeps its layout text.
        String locale = getResources().getConfiguration().locale.getCountry();
        ArrayList<Country> codes = CountryToPhonePrefix.getCodes();
        for (Country cc : codes) {
            if (cc.getShortForm().equalsIgnoreCase(locale)) {
                countryCodeTv.setText(cc.getCode() + "");
                break;
            }
        }

        getresendotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCodeBtn.performClick();
            }
        });

        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new request drops any earlier code: Continue is disabled, the boxes are
                // cleared and the first box takes focus before the input is checked.
                setContinueButtonEnabled(false);
                resetValues();
                codetext1.requestFocus();
                String code = countryCodeTv.getText().toString();
                if (code.isEmpty()) {
                    Toast.makeText(activity, R.string.please_select_country, Toast.LENGTH_SHORT).show();
                } else {
                    String phoneNumber = mobileNumberEt.getText().toString();
                    // Only length is checked, so "123" is rejected and "1234" is accepted.
                    if (phoneNumber.length() < 4) {
                        Toast.makeText(activity, R.string.enter_valid_phonenumber, Toast.LENGTH_SHORT).show();
                    } else {
                        // The prefix and the number are joined with no separator.
                        String number = code + phoneNumber;
                        try {
                            // The 60-second timeout given to Firebase is separate from the
                            // three-minute countdown on screen. The results come back through
                            // mCallbacks.
                            PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60,
                                    TimeUnit.SECONDS, activity, mCallbacks);
                        } catch (Exception e) {
                            // Any exception from starting verification is only logged and reported
                            // with a toast, and the countdown is not started.
                            e.printStackTrace();
                            Toast.makeText(activity, getString(R.string.configure_gmail_account) + "", Toast.LENGTH_SHORT).show();

                        }
                    }
                }

            }
        });
        // Registers a listener with SmsReceiver that spreads the first six characters of each
        // received message over the boxes, so messageText must hold at least six characters. Each
        // setText fires that box's watcher, which moves focus along.
        SmsReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {
                codetext1.setText(messageText.charAt(0) + "");
                codetext2.setText(messageText.charAt(1) + "");
                codetext3.setText(messageText.charAt(2) + "");
                codetext4.setText(messageText.charAt(3) + "");
                codetext5.setText(messageText.charAt(4) + "");
                codetext6.setText(messageText.charAt(5) + "");
            }
        });

        // The handler is created here, and onDestroy needs it, so onDestroy relies on this view
        // having been created.
        handler = new Handler();
        try {
            // "03:00" parsed as mm:ss is 180000 ms past the epoch. If parsing fails, the current
            // time is used instead.
            countDownTime = format.parse("03:00");
        } catch (Exception e) {
            countDownTime = new Date();
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Signs in to Firebase with a credential, either built from the typed code or given by instant
     * verification, and then passes the user on to the database lookup.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // Stops the countdown first, so the timeout cannot fire during sign-in and request a new
        // code.
        handler.removeCallbacks(runnable);
        // A new dialog is made on each call and replaces the field's previous value.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.signing_in));
        dialog.show();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(LoginActivity.class.getSimpleName(), "signInWithCredential:success");
                    FirebaseUser user = task.getResult().getUser();
                    // On success, the dialog stays open; the database lookup closes it.
                    signIntoRominServer(user);
                } else {
                    Log.w(LoginActivity.class.getSimpleName(), "signInWithCredential:failure", task.getException());
                    Toast.makeText(activity, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
                    // On failure, the dialog is closed here. The boxes keep their text, so the
                    // user can retry or ask for a new code.
                    if(dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick, so the runnable cannot touch the views or press the button
        // after the fragment is gone.
        handler.removeCallbacks(runnable);
    }

    /**
     * Set only by onCodeSent, and used with the typed code to build the credential.
     */
    String mVerificationId;
    /**
     * Stored on each onCodeSent.
     */
    PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Credential from instant verification; Continue uses it when no verification id exists.
     */
    PhoneAuthCredential mCredential;

    /**
     * Firebase verification callbacks. They share the fields above with the Continue button and
     * the countdown.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.d(getClass().getSimpleName(), "onVerificationCompleted:" + credential);
            // Saved before the check below, so Continue can still use it if the boxes are already
            // full.
            mCredential = credential;
            // Sign in automatically only while the code has not been fully entered
            if (codetext1.getText().toString().isEmpty() || codetext2.getText().toString().isEmpty() ||
                    codetext3.getText().toString().isEmpty() || codetext4.getText().toString().isEmpty() ||
                    codetext5.getText().toString().isEmpty() || codetext6.getText().toString().isEmpty()) {
                signInWithPhoneAuthCredential(credential);
            }
            // Instant verification needs no typed code, so the countdown is hidden and Continue is
            // enabled.
            countDownTV.setVisibility(View.GONE);
            setContinueButtonEnabled(true);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Shows the exception text in a toast. The two type checks below lead to no further
            // action.
            Toast.makeText(activity, "onVerificationFailed : " + e, Toast.LENGTH_SHORT).show();
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                // Invalid request
            } else if (e instanceof FirebaseTooManyRequestsException) {
                // The SMS quota for the project has been exceeded
            }

        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            Log.d(getClass().getSimpleName(), "onCodeSent:" + verificationId);
            mVerificationId = verificationId;
            mResendToken = token;
            // Each newly sent code restarts the timer, the label and the Date counter at three
            // minutes.
            totalTiming = 180000;
            try {
                countDownTV.setText("03:00");
                countDownTime = format.parse("03:00");
            } catch (Exception e) {
                countDownTime = new Date();
            }
            // countDown removes any pending tick before posting, so a resend never runs two chains
            // at once.
            countDown();

            countDownTV.setVisibility(View.VISIBLE);
            setContinueButtonEnabled(true);
        }
    };
    /**
     * One countdown tick per second. Each tick reposts itself through countDown until the time is
     * used up.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Ticks run while totalTiming is 180000, 179000 ... 0, which is 181 ticks showing
            // 03:00 down to 00:00. On the next tick totalTiming is -1000, so the else branch runs
            // about 182 seconds after the code was sent.
            if (totalTiming >= 0) {
                countDownTV.setText(format.format(countDownTime) + "");
                // countDownTime holds "03:00" parsed as mm:ss, three minutes past the epoch.
                // Subtracting 1000 ms and formatting with the same pattern counts down 03:00,
                // 02:59 ... 00:00. The value is shown before the decrement, so the label set in
                // onCodeSent stays at 03:00 for two seconds.
                countDownTime.setTime(countDownTime.getTime() - 1000);
                // The next tick is posted before the decrement. Both happen in the same run, so
                // the order does not change the count.
                countDown();
                totalTiming = totalTiming - 1000;
            } else {
                // On timeout, a new code is requested through the get-code button. That resets the
                // boxes, and the new onCodeSent restarts the countdown.
                Toast.makeText(activity, R.string.otp_verification_timeout, Toast.LENGTH_SHORT).show();
                getCodeBtn.performClick();
            }
        }
    };

    /**
     * Decides where a signed-in user goes. An existing profile under users opens the home screen.
     * Otherwise, a profile under BLOCKED_USER shows the blocked message, and with neither, the
     * deleted-account check runs. A null user is sent back to the login activity.
     */
    private void signIntoRominServer(FirebaseUser user) {
        if (user != null) {
            // Reads users/<uid> once, so later database changes do not run this listener again.
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                    .child("users").child(user.getUid());
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserData userFrom = dataSnapshot.getValue(UserData.class);
                    boolean isFound = false;
                    if (userFrom != null) {
                        // The loaded profile becomes the application's current user before the
                        // home screen opens.
                        RominApplication.getInstance().setCurrentUser(userFrom);
                        isFound = true;
                        // Subscribes to the push topic made of "R" and the uid, so "abc" gives
                        // "Rabc".
                        FirebaseMessaging.getInstance().subscribeToTopic("R" + userFrom.getUid());
                        ((HomeFragmentActivity)activity).showHomeScreen(false);
                    }
                    if (!isFound) {
                        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                                .child("BLOCKED_USER").child(user.getUid());
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                UserData blockedUser = dataSnapshot.getValue(UserData.class);
                                if (blockedUser != null) {
                                    ((HomeFragmentActivity)activity).showBlockedUserMessage();
                                } else {
                                    checkForDeletedUser(user);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Getting Post failed, log a message
                                System.out.println("Database error");
                            }
                        };
                        mPostReference.addListenerForSingleValueEvent(postListener);
                    }
                    // The dialog closes once the first read is done, even while the BLOCKED_USER
                    // read is still pending.
                    if(dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Getting Post failed, tell the user and close the dialog
                    Toast.makeText(activity, R.string.database_error, Toast.LENGTH_SHORT).show();
                    // A cancelled read closes the dialog and leaves the user on this screen.
                    if(dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };
            mPostReference.addListenerForSingleValueEvent(postListener);
            // The keyboard is hidden as soon as the listener is added, before any data arrives.
            RominApplication.getInstance().hideKeyboard(mobileNumberEt);
        } else {
            // Firebase returned no user. The dialog is closed, and the host activity is replaced
            // by a new LoginActivity.
            if(dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            Toast.makeText(activity, R.string.error_login_phonenumber, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity,LoginActivity.class);
            startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Reads deleted_account_on/<uid>, a millisecond timestamp. A missing or non-positive value
     * means a new registration. A time under 30 days old shows the days left. Otherwise, the
     * profile saved under deleted_account is restored.
     */
    private void checkForDeletedUser(final FirebaseUser user) {
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("deleted_account_on").child(user.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No timestamp, so the account is treated as new.
                if (dataSnapshot.getValue() == null) {
                    doRegisterAndLoginIntoRomin(user);
                } else {
                    long value = dataSnapshot.getValue(Long.class);
                    if (value > 0) {
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        // Whole days since the timestamp, truncated by integer division. For
                        // example, 10 days and 5 hours ago gives 864000000 + 18000000 = 882000000
                        // ms, and 882000000 / 86400000 = 10.
                        int daysWent = (int) ((currentTime - value) / (24 * 60 * 60 * 1000));
                        // The 0 to 29 range includes a timestamp less than a day in the future,
                        // because integer division truncates toward zero.
                        if (daysWent >= 0 && daysWent < 30) {
                            // Show the number of days left before the account is deleted permanently.
                            int days = 30 - daysWent;
                            ((HomeFragmentActivity)activity).showDeletedAccountProfile(days + "");
                        } else {
                            // With 30 or more days gone, or a timestamp a day or more in the
                            // future, the profile under deleted_account is looked up.
                            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                                    .child("deleted_account").child(user.getUid());
                            ValueEventListener postListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    UserData userData = dataSnapshot.getValue(UserData.class);
                                    if (userData != null) {
                                        // Restoring copies the profile back under users and clears
                                        // both deleted-account nodes. Then the user is logged in
                                        // the same way as an existing user.
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("users").child(userData.getUid()).setValue(userData);
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("deleted_account").child(userData.getUid()).setValue(null);
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("deleted_account_on").child(userData.getUid()).setValue(null);
                                        RominApplication.getInstance().setCurrentUser(userData);
                                        FirebaseMessaging.getInstance().subscribeToTopic("R" + userData.getUid());
                                        ((HomeFragmentActivity)activity).showHomeScreen(false);
                                    } else {
                                        // No saved profile exists to restore, so the user is
                                        // registered as new.
                                        doRegisterAndLoginIntoRomin(user);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Getting Post failed, log a message
                                    System.out.println("Database error");
                                }
                            };
                            mPostReference.addListenerForSingleValueEvent(postListener);
                        }
                    } else {
                        // A timestamp of zero or less counts as no deletion.
                        doRegisterAndLoginIntoRomin(user);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Builds a new profile from the Firebase account's uid, display name, email and phone number
     * plus fixed values. It is stored in the local cache under TEMPORARY_USER, and the profile
     * settings screen opens; nothing is written to the database here.
     */
    private void doRegisterAndLoginIntoRomin(FirebaseUser user) {
        UserData userData = new UserData(user.getUid(), user.getDisplayName(),
                "PhoneNumber", user.getEmail(), user.getPhoneNumber(),
                "", "", user.getUid(),
                false, UserData.PREMIUMTYPE.NORMAL.ordinal(), "");
        DataCache.writeFile(activity, "TEMPORARY_USER", userData);
        ((HomeFragmentActivity) activity).showProfileSettingsScreen();

    }

    private void resetValues() {
        // The boxes are cleared, and Continue disabled, only if at least one box holds text.
        if (!(codetext1.getText().toString().isEmpty() && codetext2.getText().toString().isEmpty() &&
                codetext3.getText().toString().isEmpty() && codetext4.getText().toString().isEmpty() &&
                codetext5.getText().toString().isEmpty() && codetext6.getText().toString().isEmpty())) {
            codetext1.setText("");
            codetext2.setText("");
            codetext3.setText("");
            codetext4.setText("");
            codetext5.setText("");
            codetext6.setText("");
            setContinueButtonEnabled(false);
        }
        // The label is always hidden. The runnable itself is not removed here, so ticks and the
        // timeout carry on out of sight.
        countDownTV.setVisibility(View.GONE);
    }

    /**
     * Returns true only when both RECEIVE_SMS and READ_SMS are already granted. Otherwise, it asks
     * for just the missing ones in one request and returns false.
     */
    private boolean checkAndRequestPermissions() {
        int receiveSms = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS);
        int readSMS = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (receiveSms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
        }
        if (readSMS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }
        // An empty list means nothing is missing, so no dialog is shown.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Enables or disables Continue and matches its text colour: white when enabled, dark gray when
     * disabled.
     */
    private void setContinueButtonEnabled(boolean isEnabled) {
        continueBtn.setEnabled(isEnabled);
        if (isEnabled) {
            continueBtn.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            continueBtn.setTextColor(getResources().getColor(R.color.text_dark_gray2));
        }
    }

    private void showCountryCodesMenu(View popupView) {
        final ArrayList<Country> codes = CountryToPhonePrefix.getCodes();
        PopupMenu popup = new PopupMenu(activity, popupView);
        int i = 0;
        for (final Country cc : codes) {
            // Menu item ids are the list index plus one, and the lookup below subtracts one again.
            // The third country gets id 3 and maps back to index 2.
            popup.getMenu().add(0, i + 1, 0, cc.getName());
            i++;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu open calls getCodes again, and that list is used for the lookup.
                countryCodeTv.setText(codes.get(item.getItemId() - 1).getCode());
                return false;
            }
        });
        popup.show();
    }

    /**
     * Moves focus between the code boxes as digits are typed or deleted.
     */
    class CustomTextWatcher implements TextWatcher {
        private EditText currentEditText;

        public CustomTextWatcher(EditText currentEt) {
            this.currentEditText = currentEt;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // One character moves focus to the next box. Box six has no next box, so focus stays
            // there.
            if (editable.length() == 1) {
                if (currentEditText == codetext1) {
                    codetext2.requestFocus();
                } else if (currentEditText == codetext2) {
                    codetext3.requestFocus();
                } else if (currentEditText == codetext3) {
                    codetext4.requestFocus();
                } else if (currentEditText == codetext4) {
                    codetext5.requestFocus();
                } else if (currentEditText == codetext5) {
                    codetext6.requestFocus();
                }

            } else if (editable.length() == 0) {
                // An empty box moves focus back one box, except box one, which stays put. Text
                // longer than one character moves focus nowhere.
                if (currentEditText == codetext6) {
                    codetext5.requestFocus();
                } else if (currentEditText == codetext5) {
                    codetext4.requestFocus();
                } else if (currentEditText == codetext4) {
                    codetext3.requestFocus();
                } else if (currentEditText == codetext3) {
                    codetext2.requestFocus();
                } else if (currentEditText == codetext2) {
                    codetext1.requestFocus();
                }
            }
        }
    }

    /**
     * Removing before posting keeps at most one tick pending. Without it, repeated calls would
     * stack ticks and run the countdown faster.
     */
    private void countDown() {
        this.handler.removeCallbacks(runnable);
        this.handler.postDelayed(runnable, 1000);
    }
}
