/*
 * Runs a six-digit email code check and then routes the signed-in user. A random code is sent to
 * the entered address through SenderTask and checked against six single-character boxes, while a
 * Handler-driven countdown of about three minutes closes the screen when it expires. A match signs
 * in to Firebase Auth with the address and a fixed password, creating the account if sign-in
 * fails. A chain of single-value Realtime Database reads then chooses between the home screen, a
 * blocked message, a deleted-account notice, restoring a deleted account, or profile setup. The
 * current code, the address and the countdown live in fields shared by the click handlers, the
 * watchers and the runnable.
 */
package com.beltarel.romin.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.util.OnCompletionListener;
import com.beltarel.romin.util.SenderTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class EmailVerificationFragment extends Fragment {
    private EditText codetext1, codetext2, codetext3, codetext4, codetext5, codetext6;
    private View view;
    private Button continueBtn;
    private Button getCodeBtn;
    private TextView resendotpTV;
    private TextView countDownTV;
    /**
     * Remaining countdown in milliseconds; 180000 is three minutes, reset on each successful send
     * and lowered by 1000 per tick.
     */
    private int totalTiming = 180000;
    /**
     * Parses and formats only minutes and seconds, so countDownTime parsed from "03:00" displays
     * as 03:00 and counts down from there.
     */
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss");
    private Date countDownTime;
    private Handler handler;
    /**
     * Code last sent. Because a full entry joins six non-empty boxes, it has at least six
     * characters and can never equal "0".
     */
    private int randomNumber = 0;
    /**
     * Address read at the moment Get Code is pressed; sign-in uses this value, not the field's
     * later text.
     */
    private String email = "";
    /**
     * Progress dialog shown during sign-in; set to null once dismissed so later paths skip
     * dismissing it again.
     */
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_email_verification, container, false);

        final EditText emailTv = (EditText) view.findViewById(R.id.email_tv);
        // Any edit to the address voids the code sent before. Clearing the boxes in resetValues
        // fires their watchers, which move focus back through the boxes, so focus is then returned
        // to the address field.
        emailTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                resetValues();
                emailTv.requestFocus();
            }
        });
        codetext1 = (EditText) view.findViewById(R.id.codetext1);
        codetext2 = (EditText) view.findViewById(R.id.codetext2);
        codetext3 = (EditText) view.findViewById(R.id.codetext3);
        codetext4 = (EditText) view.findViewById(R.id.codetext4);
        codetext5 = (EditText) view.findViewById(R.id.codetext5);
        codetext6 = (EditText) view.findViewById(R.id.codetext6);
        countDownTV = (TextView) view.findViewById(R.id.count_down_tv);
        countDownTV.setVisibility(View.GONE);
        // Each box gets its own watcher, so focus jumps forward after one character and back when
        // a box is emptied.
        codetext1.addTextChangedListener(new CustomTextWatcher(codetext1));
        codetext2.addTextChangedListener(new CustomTextWatcher(codetext2));
        codetext3.addTextChangedListener(new CustomTextWatcher(codetext3));
        codetext4.addTextChangedListener(new CustomTextWatcher(codetext4));
        codetext5.addTextChangedListener(new CustomTextWatcher(codetext5));
        codetext6.addTextChangedListener(new CustomTextWatcher(codetext6));

        continueBtn = (Button) view.findViewById(R.id.continue_btn);
        getCodeBtn = (Button) view.findViewById(R.id.get_email_code_btn);
        resendotpTV = (TextView) view.findViewById(R.id.re_send_otp);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All six boxes must be non-empty; otherwise the user is told to wait for the
                // code.
                if (!codetext1.getText().toString().isEmpty() && !codetext2.getText().toString().isEmpty() && !codetext3.getText().toString().isEmpty() && !codetext4.getText().toString().isEmpty() && !codetext5.getText().toString().isEmpty() && !codetext6.getText().toString().isEmpty()) {
                    // Boxes are joined in order, so digits 1,2,3,4,5,6 give "123456", which is
                    // compared as text with the stored number.
                    String code = codetext1.getText().toString() + codetext2.getText().toString() + codetext3.getText().toString() + codetext4.getText().toString() + codetext5.getText().toString() + codetext6.getText().toString();
                    if (code.equalsIgnoreCase("" + randomNumber)) {
                        signInWithEmailAuthCredential(email);
                        // Stops the countdown so the timeout can't pop the screen while sign-in
                        // runs.
                        handler.removeCallbacks(runnable);
                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.please_wait_until_otp, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // This row and the resend text both re-run the Get Code flow, which draws a fresh code and
        // replaces the old one.
        view.findViewById(R.id.dint_get_code_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCodeBtn.performClick();
            }
        });

        // Continue stays disabled until a send reports success.
        setContinueButtonEnabled(false);
        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled again on each request, so an invalid address or a failed send leaves it
                // off.
                setContinueButtonEnabled(false);
                String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
                email = emailTv.getText().toString().trim();
                if (!email.matches(emailPattern)) {
                    Toast.makeText(getActivity(), R.string.enter_valid_emai, Toast.LENGTH_SHORT).show();
                } else {
                    Random random = new SecureRandom();
                    // nextInt(900000) yields 0..899999, so the code falls in 100000..999999 and
                    // always has six digits, one per box; for example, 23456 becomes 123456.
                    randomNumber = random.nextInt(900000) + 100000;
                    String formatString = getString(R.string.otp_is);
                    String otpString = String.format(formatString, "" + randomNumber);
                    String subject = getString(R.string.romin) + " -" + getString(R.string.otp_verification);
                    new SenderTask(getActivity(), email, subject, otpString, new OnCompletionListener() {
                        @Override
                        public void onComplete(boolean isSuccess) {
                            // On failure nothing changes, so Continue stays disabled and no
                            // countdown runs.
                            if (isSuccess) {
                                setContinueButtonEnabled(true);
                                // Restarts the full three minutes for each new code, including
                                // resends.
                                totalTiming = 180000;
                                try {
                                    // The label is set at once because the first tick only runs a
                                    // second later.
                                    countDownTV.setText("03:00");
                                    countDownTime = format.parse("03:00");
                                } catch (Exception e) {
                                    countDownTime = new Date();
                                }
                                countDown();
                                codetext1.requestFocus();
                                countDownTV.setVisibility(View.VISIBLE);
                            }
                        }
                    }).execute();

                }

            }
        });

        resendotpTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCodeBtn.performClick();
            }
        });
        // Created while onCreateView runs on the UI thread, so the Handler binds to that thread's
        // looper and every tick updates views there.
        handler = new Handler();
        // Gives countDownTime a value before any send, since the runnable formats it directly.
        try {
            countDownTime = format.parse("03:00");
        } catch (Exception e) {
            countDownTime = new Date();
        }
        return view;
    }

    /**
     * Tries sign-in with the stored address and a fixed password; if that fails, it creates the
     * account and signs in again. Each success hands the user to signIntoRominServer, and each
     * final failure passes null, which only dismisses the progress dialog.
     */
    private void signInWithEmailAuthCredential(final String email) {
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.signing_in));
        dialog.show();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "<EMAIL_AUTH_PASSWORD>")
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            final FirebaseUser user = task.getResult().getUser();
                            signIntoRominServer(user);
                        } else {
                            // Any kind of sign-in failure falls through to account creation.
                            FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "<EMAIL_AUTH_PASSWORD>")
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                // A second sign-in after creation supplies the
                                                // AuthResult user that the database lookups need.
                                                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "<EMAIL_AUTH_PASSWORD>").addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                                        if (task.isSuccessful()) {
                                                            final FirebaseUser user = task.getResult().getUser();
                                                            signIntoRominServer(user);
                                                        } else {
                                                            Log.w(LoginActivity.class.getSimpleName(), "signInWithCredential:failure", task.getException());
                                                            Toast.makeText(getActivity(), getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                                                            signIntoRominServer(null);
                                                        }
                                                    }
                                                });
                                            } else {
                                                // The exact class is compared. Only
                                                // FirebaseAuthUserCollisionException itself, meaning
                                                // the address already has an account, gets the
                                                // message naming the address; any other exception
                                                // class takes the general branch.
                                                if (task.getException().getClass().equals(FirebaseAuthUserCollisionException.class)) {
                                                    Log.w(LoginActivity.class.getSimpleName(), "signInWithCredential:failure", task.getException());
                                                    Toast.makeText(getActivity(), email + " " + getString(R.string.already_used_signin_facebook), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Log.w(LoginActivity.class.getSimpleName(), "signInWithCredential:failure", task.getException());
                                                    Toast.makeText(getActivity(), getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                                                }
                                                // Null only dismisses the progress dialog.
                                                signIntoRominServer(null);
                                            }
                                        }
                                    });

                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, a queued tick could run after the fragment is gone and call into
        // getActivity().
        handler.removeCallbacks(runnable);
    }

    /**
     * Decides where a signed-in user goes by reading users/{uid} once. A stored profile leads
     * home; otherwise BLOCKED_USER/{uid} and then checkForDeletedUser are consulted in turn. A
     * null user only dismisses the dialog.
     */
    private void signIntoRominServer(final FirebaseUser user) {
        if (user != null) {
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean isFound = false;
                    // A missing node gives a null UserData, which is the not-registered case.
                    UserData userFrom = dataSnapshot.getValue(UserData.class);
                    if (userFrom != null) {
                        //logged in successfully
                        RominApplication.getInstance().setCurrentUser(userFrom);
                        isFound = true;
                        // Subscribes to the per-user topic "R" plus the uid; for example, uid
                        // abc123 gives Rabc123.
                        FirebaseMessaging.getInstance().subscribeToTopic("R" + userFrom.getUid());
                        ((HomeFragmentActivity) getActivity()).showHomeScreen(false);
                    }

                    // Only a user without a profile goes on to the blocked and deleted checks, so
                    // a found user never triggers them.
                    if (!isFound) {
                        //now check if id is blocked
                        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("BLOCKED_USER").child(user.getUid());
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                UserData blockedUser = dataSnapshot.getValue(UserData.class);
                                if (blockedUser != null) {
                                    //show message user is blocked
                                    ((HomeFragmentActivity) getActivity()).showBlockedUserMessage();
                                } else {
                                    checkForDeletedUser(user);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
                            }
                        };
                        mPostReference.addListenerForSingleValueEvent(postListener);
                    }
                    // The dialog closes as soon as this first read returns, even while the blocked
                    // and deleted checks are still pending.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };
            mPostReference.addListenerForSingleValueEvent(postListener);
            // The keyboard is hidden right after the read is queued, without waiting for its
            // result.
            RominApplication.getInstance().hideKeyboard(view.findViewById(R.id.email_tv));
        } else {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Reads deleted_account_on/{uid}, a deletion time in epoch milliseconds. No value, or a value
     * of zero or less, leads to new registration. Fewer than 30 whole days since that time shows
     * the days remaining; otherwise the saved profile under deleted_account is looked up.
     */
    private void checkForDeletedUser(final FirebaseUser user) {
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("deleted_account_on").child(user.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    doRegisterAndLoginIntoRomin(user);
                } else {
                    long value = dataSnapshot.getValue(Long.class);
                    if (value > 0) {
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        // Whole days come from integer division by 86,400,000 ms; a deletion 3.5
                        // days ago gives 3, shown as 27 remaining. A time ahead of now gives a
                        // negative count and takes the else branch.
                        int daysWent = (int) ((currentTime - value) / (1000 * 60 * 60 * 24));
                        if (daysWent >= 0 && daysWent < 30) {
                            int days = 30 - daysWent;
                            ((HomeFragmentActivity) getActivity()).showDeletedAccountProfile("" + days);
                        } else {
                            // From 30 days on, or with a future time, the stored profile under
                            // deleted_account is read.
                            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("deleted_account").child(user.getUid());
                            ValueEventListener postListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    UserData userData = dataSnapshot.getValue(UserData.class);
                                    if (userData != null) {
                                        // Writes the profile back under users and clears both
                                        // deleted-account nodes, then logs in the same way as a
                                        // found user.
                                        FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                                        FirebaseDatabase.getInstance().getReference().child("deleted_account").child(userData.getUid()).setValue(null);
                                        FirebaseDatabase.getInstance().getReference().child("deleted_account_on").child(userData.getUid()).setValue(null);
                                        RominApplication.getInstance().setCurrentUser(userData);
                                        FirebaseMessaging.getInstance().subscribeToTopic("R" + userData.getUid());
                                        ((HomeFragmentActivity) getActivity()).showHomeScreen(false);
                                    } else {
                                        // No saved profile means the user is treated as new.
                                        doRegisterAndLoginIntoRomin(user);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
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
                Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Builds a starting profile from the Firebase user, with login type EmailLogin and the NORMAL
     * premium ordinal. It is cached locally under TEMPORARY_USER rather than written to the
     * database, and then profile settings are opened.
     */
    private void doRegisterAndLoginIntoRomin(FirebaseUser user) {
        UserData userData = new UserData(user.getUid(), user.getDisplayName(), "EmailLogin", user.getEmail(), user.getPhoneNumber(), "", "", user.getUid(), false, UserData.PREMIUMTYPE.NORMAL.ordinal(), "");
        DataCache.writeFile(getActivity(), "TEMPORARY_USER", userData);
        ((HomeFragmentActivity) getActivity()).showProfileSettingsScreen();
    }

    /**
     * Clears the boxes, and disables Continue, only when at least one box holds text; the
     * countdown label is hidden every time.
     */
    private void resetValues() {
        if (!codetext1.getText().toString().isEmpty() || !codetext2.getText().toString().isEmpty() || !codetext3.getText().toString().isEmpty() || !codetext4.getText().toString().isEmpty() || !codetext5.getText().toString().isEmpty() || !codetext6.getText().toString().isEmpty()) {
            codetext1.setText("");
            codetext2.setText("");
            codetext3.setText("");
            codetext4.setText("");
            codetext5.setText("");
            codetext6.setText("");
            setContinueButtonEnabled(false);
        }
        countDownTV.setVisibility(View.GONE);
        // A code sent to the previous address no longer counts, nor does its countdown.
        handler.removeCallbacks(runnable);
        // With 0 stored, Continue's comparison fails for any six-box entry.
        randomNumber = 0;
    }

    /**
     * Also colours the text white when enabled and dark gray when not, so the look follows the
     * state.
     */
    private void setContinueButtonEnabled(boolean isEnabled) {
        continueBtn.setEnabled(isEnabled);
        if (isEnabled) {
            continueBtn.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            continueBtn.setTextColor(getResources().getColor(R.color.text_dark_gray2));
        }
    }

    /**
     * Moves focus along the six boxes: one character moves forward and emptying a box moves back.
     * Box six has no next box and box one no previous one, and lengths above one leave focus where
     * it is.
     */
    class CustomTextWatcher implements TextWatcher {
        private EditText currentEditText;

        public CustomTextWatcher(EditText currentEt) {
            currentEditText = currentEt;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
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
     * Removing first keeps exactly one tick queued, so repeated sends don't start parallel
     * countdowns.
     */
    private void countDown() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Each tick shows the time, subtracts a second and requeues itself. Starting from 180000, the
     * ticks at 1 through 181 seconds display 03:00 down to 00:00. The tick at 182 seconds finds
     * totalTiming at -1000, shows the timeout message and pops the screen.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (totalTiming >= 0) {
                countDownTV.setText("" + format.format(countDownTime));
                countDownTime.setTime(countDownTime.getTime() - 1000);
                // Requeued before totalTiming drops; all runs happen on the handler's thread, so
                // this order doesn't race.
                countDown();
                totalTiming = totalTiming - 1000;
            } else {
                Toast.makeText(getActivity(), R.string.otp_verification_timeout, Toast.LENGTH_SHORT).show();
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        }
    };
}
