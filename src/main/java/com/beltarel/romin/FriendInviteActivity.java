/*
 * Lets the signed-in user invite someone by email or by SMS, with two header taps switching
 * between the two input panels. Both send paths first read EXISTING_USERS in the Firebase Realtime
 * Database under the address, with '@' and '.' turned into commas, and stop with a toast when a
 * non-empty uid is stored there. Otherwise the phone path shortens a store link carrying the
 * Base64 of the sender's uid and texts it. The email path instead checks the address format and
 * hands an HTML message to SenderTask. On success, the click handlers record the address in the
 * INVITED_USERS map kept by DataCache and close the screen, and SEND_SMS permission is requested
 * when the screen is created.
 */
package com.beltarel.romin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.model.Country;
import com.beltarel.romin.model.InvitedUser;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.CountryToPhonePrefix;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.util.OnCompletionListener;
import com.beltarel.romin.util.SenderTask;
import com.beltarel.romin.widget.MyButton;
import com.beltarel.romin.widget.MyEditText;
import com.beltarel.romin.widget.MyTextView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The two static senders take any Context, but the phone path casts it to Activity when it
 * attaches the link callback, so callers must pass an Activity there.
 */
public class FriendInviteActivity extends Activity {

    private MyButton sendPhoneInvitation;
    private MyButton sendMailinvitation;
    private EditText mobileNumberEt;
    private MyTextView countryCodeTv;
    /**
     * Holds the trimmed address from the latest email click and starts as the empty string until
     * the first click.
     */
    private String email = "";
    /**
     * Filled in onCreate; the static send methods fetch the current user again on their own rather
     * than reading this field.
     */
    private UserData currentUser;
    private MyEditText emailinvitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_invite);

        currentUser = RominApplication.getInstance().getCurrentUser();

        countryCodeTv = (MyTextView) findViewById(R.id.country_code_tv1);
        sendMailinvitation = (MyButton) findViewById(R.id.send_invitation_email_btn);
        sendPhoneInvitation = (MyButton) findViewById(R.id.send_invitation_phone_btn);
        mobileNumberEt = (EditText) findViewById(R.id.mobile_number_et);
        emailinvitation = (MyEditText) findViewById(R.id.email_invite_et);

        // The two header listeners are mirror images: each shows its own panel and underline view,
        // hides the other's, and swaps the accent and black text colours.
        findViewById(R.id.email_header_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.email_invite_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.phonenumber_invite_layout).setVisibility(View.GONE);
                ((TextView)FriendInviteActivity.this.findViewById(R.id.lin_email_tv)).setTextColor(getResources().getColor(R.color.colorAccent));
                ((TextView)FriendInviteActivity.this.findViewById(R.id.pho_no_tv)).setTextColor(getResources().getColor(android.R.color.black));
                findViewById(R.id.view_email).setVisibility(View.VISIBLE);
                findViewById(R.id.view_phone).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.pn_header_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.email_invite_layout).setVisibility(View.GONE);
                findViewById(R.id.phonenumber_invite_layout).setVisibility(View.VISIBLE);
                ((TextView)FriendInviteActivity.this.findViewById(R.id.pho_no_tv)).setTextColor(getResources().getColor(R.color.colorAccent));
                ((TextView)FriendInviteActivity.this.findViewById(R.id.lin_email_tv)).setTextColor(getResources().getColor(android.R.color.black));
                findViewById(R.id.view_email).setVisibility(View.GONE);
                findViewById(R.id.view_phone).setVisibility(View.VISIBLE);
            }
        });
        // Simulating a tap on the email header makes the email panel the one shown when the screen
        // opens.
        findViewById(R.id.email_header_layout).performClick();

        // The device locale's country (for example "US") is matched case-insensitively against
        // each Country short form. The first match fills the code view, and with no match the view
        // keeps its layout text, which the phone click checks for emptiness.
        String locale = this.getResources().getConfiguration().locale.getCountry();
        final ArrayList<Country> codes = CountryToPhonePrefix.getCodes();
        for(Country cc: codes)
        {
            if (cc.getShortForm().equalsIgnoreCase(locale))
            {
                countryCodeTv.setText(""+cc.getCode());
                break;
            }
        }
        // Tapping the code view opens a popup of country names that replaces the code.
        countryCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryCodesMenu(countryCodeTv);
            }
        });
        sendPhoneInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String code = countryCodeTv.getText().toString();
                final String phoneNumber = mobileNumberEt.getText().toString();
                if (code.isEmpty())
                {
                    Toast.makeText(FriendInviteActivity.this, R.string.please_select_country, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only length is checked, with no digit check: "123" is rejected and "1234"
                // passes.
                if (phoneNumber.length()<4)
                {
                    Toast.makeText(FriendInviteActivity.this, R.string.enter_valid_phonenumber, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code text and the typed number are joined with nothing between them, so code
                // "49" and input "1234" become "491234". The same string is looked up, texted and
                // used as the cache key.
                String number = code+phoneNumber;
                sendPhoneInvitation(FriendInviteActivity.this, number, new OnCompletionListener() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        if (isSuccess) {
                            // The cache holds a map keyed by address. A null read, as before any
                            // invite is stored, starts a fresh map, and inviting the same number
                            // again replaces its entry.
                            HashMap<String, InvitedUser> temp = (HashMap<String, InvitedUser>) DataCache.readFile(FriendInviteActivity.this, "INVITED_USERS");
                            if (temp==null) temp = new HashMap<>();
                            String number = code+phoneNumber;
                            // The third argument is 1 for phone invites and 0 on the email path.
                            temp.put(number, new InvitedUser(number, "", 1));
                            DataCache.writeFile(FriendInviteActivity.this, "INVITED_USERS", temp);
                            finish();
                        }
                    }
                });
            }
        });
        sendMailinvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed address is kept in a field, and each click overwrites it. The
                // completion callback records the address this click sent.
                email = emailinvitation.getText().toString().trim();
                final String sentEmail = email;
                sendMailInvitation(FriendInviteActivity.this, sentEmail, new OnCompletionListener() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        if (isSuccess) {
                            HashMap<String, InvitedUser> temp = (HashMap<String, InvitedUser>) DataCache.readFile(FriendInviteActivity.this, "INVITED_USERS");
                            if (temp==null) temp = new HashMap<>();
                            temp.put(sentEmail, new InvitedUser(sentEmail, "", 0));
                            DataCache.writeFile(FriendInviteActivity.this, "INVITED_USERS", temp);
                            finish();
                        }
                    }
                });
            }
        });
        findViewById(R.id.cancel_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.cancel_phone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs at the end of onCreate so SEND_SMS can already be granted by the time the phone
        // path calls sendTextMessage.
        checkAndRequestPermissions();
    }
    /**
     * Checks EXISTING_USERS for the number. If the number is not registered, this builds a short
     * dynamic link carrying the current user's uid and sends it by SMS. The listener is called
     * with true once the SMS is handed off, and with false when the lookup or the link fails.
     */
    public static void sendPhoneInvitation(final Context context, final String number, final OnCompletionListener listener)
    {
        // The dialog is shown before the database read and dismissed in each branch the read can
        // take.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.sending));
        dialog.show();
        String invitationKey = number;
        // Turn the address into a valid database key
        invitationKey = invitationKey.replaceAll("@",",").replaceAll("\\.",",");
        // The child under EXISTING_USERS is expected to hold a uid string when the address belongs
        // to a registered user.
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("EXISTING_USERS").child(invitationKey);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean isFound = false;
                // A missing child and a stored empty string both count as not registered, so only
                // a non-empty uid stops the invite.
                if (dataSnapshot.getValue()!=null)
                {
                    String uid = dataSnapshot.getValue(String.class);
                    if (uid==null || uid.isEmpty()) isFound=false;
                    else isFound = true;
                }
                if (isFound)
                {
                    // On this path the listener is not called, so the screen stays open after the
                    // toast.
                    Toast.makeText(context, number + " "+context.getString(R.string.user_exists_in_romin), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
                else
                {
                    UserData currentUser = RominApplication.getInstance().getCurrentUser();
                    String formatStringBody = context.getString(R.string.friend_invite2);
                    // The referrer value is the sender's uid in Base64 with NO_WRAP, so no newline
                    // is added. Uri.encode then escapes '+', '/' and '='. If encoding throws, the
                    // URL keeps an empty referrer and the invite is still sent.
                    String downloadUrlString = context.getString(R.string.playstore_url) + "&referrer=";
                    try
                    {
                        String base64 = Base64.encodeToString(currentUser.getUid().getBytes("UTF-8"), Base64.NO_WRAP);
                        downloadUrlString += Uri.encode(base64);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // The whole download URL is percent-encoded again as the link parameter of a
                    // long dynamic link, which the service then shortens.
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLongLink(Uri.parse("https://links.example/?link="+Uri.encode(downloadUrlString)))
                            .buildShortDynamicLink()
                            .addOnCompleteListener((Activity) context, new OnCompleteListener<ShortDynamicLink>() {
                                @Override
                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                    if (task.isSuccessful()) {
                                        Uri shortLink = task.getResult().getShortLink();
                                        task.getResult().getPreviewLink();

                                        // The format string takes the username, and the short link
                                        // is appended after the formatted text.
                                        String bodyString = String.format(formatStringBody, currentUser.getUsername())+shortLink;
                                        try
                                        {
                                            SmsManager smsManager = SmsManager.getDefault();
                                            // No sent or delivery intents are passed, so success
                                            // here means only that the message was handed to
                                            // SmsManager.
                                            smsManager.sendTextMessage(number, null, bodyString, null, null);
                                            Toast.makeText(context, context.getString(R.string.invitation_has_been_sent), Toast.LENGTH_LONG).show();
                                            listener.onComplete(true);
                                        }
                                        catch (Exception ex)
                                        {
                                            // When sending throws, the error text is shown and the
                                            // listener is not called, so the screen stays open.
                                            Toast.makeText(context, ex.getMessage().toString(),
                                                    Toast.LENGTH_LONG).show();
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.error) + task.getException(), Toast.LENGTH_LONG).show();
                                        listener.onComplete(false);
                                    }
                                    // Runs after both the success and failure branches, including
                                    // when sending threw.
                                    dialog.dismiss();
                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
                Toast.makeText(context, R.string.database_error, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                listener.onComplete(false);
            }
        };
        // Reads the value once and then detaches, so later database changes do not trigger another
        // send.
        mPostReference.addListenerForSingleValueEvent(postListener);
    }
    /**
     * Same lookup as the phone path, but with no progress dialog. The address format is validated
     * after the lookup, and the listener fires only when SenderTask completes or the lookup fails.
     */
    public static void sendMailInvitation(final Context context, final String email, final OnCompletionListener listener)
    {
        // Unlike the phone path, no progress dialog is shown while the lookup and send run.
        String invitationKey = email;
        // Turn the address into a valid database key
        invitationKey = invitationKey.replaceAll("@",",").replaceAll("\\.",",");
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("EXISTING_USERS").child(invitationKey);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean isFound = false;
                if (dataSnapshot.getValue()!=null)
                {
                    String uid = dataSnapshot.getValue(String.class);
                    if (uid==null || uid.isEmpty()) isFound=false;
                    else isFound = true;
                }
                if (isFound)
                {
                    Toast.makeText(context, email + " "+context.getString(R.string.user_exists_in_romin), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    UserData currentUser = RominApplication.getInstance().getCurrentUser();
                    // The format check runs only after the lookup. A malformed address gets the
                    // error toast, and the listener is not called.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(context, R.string.enter_valid_emai, Toast.LENGTH_SHORT).show();
                    } else {
                        String formatString = context.getString(R.string.friend_invite_title);
                        String subjectString = String.format(formatString, currentUser.getUsername());
                        String formatStringBody = context.getString(R.string.friend_invite);
                        // Built the same way as the SMS referrer, but the email embeds this full
                        // download URL rather than a shortened link.
                        String downloadUrlString = context.getString(R.string.playstore_url) + "&referrer=";
                        try {
                            String base64 = Base64.encodeToString(currentUser.getUid().getBytes("UTF-8"), Base64.NO_WRAP);
                            downloadUrlString += Uri.encode(base64);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The body is a minimal HTML page: a logo image, two line breaks, then the
                        // invite text formatted with the username and the download URL.
                        String bodyString = "<html><head></head><body><img src=\"" + context.getString(R.string.logo_url) + "\"/><br></br><br></br>"+String.format(formatStringBody, currentUser.getUsername(), downloadUrlString)+"</body></html>";

                        // SenderTask is given the recipient, subject and HTML body. Its completion
                        // result is passed straight on to the caller.
                        new SenderTask(context, email, subjectString, bodyString, new OnCompletionListener() {
                            @Override
                            public void onComplete(boolean isSuccess) {
                                // A toast appears only on success, but the caller is told the
                                // result either way, so a failed send leaves the screen open.
                                if (isSuccess) Toast.makeText(context, context.getString(R.string.invitation_has_been_sent), Toast.LENGTH_LONG).show();
                                listener.onComplete(isSuccess);
                            }
                        }).execute();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
                Toast.makeText(context, R.string.database_error, Toast.LENGTH_SHORT).show();
                // A cancelled or failed read reports false, so the caller neither records the
                // address nor closes.
                listener.onComplete(false);
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }
    /**
     * Returns true when SEND_SMS is already granted. Otherwise it requests the missing permission
     * with request code 1 and returns false.
     */
    private  boolean checkAndRequestPermissions() {
        int sendSms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (sendSms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),1);
            return false;
        }
        return true;
    }
    /**
     * This method reads the country list again and indexes only into its own copy, so menu ids
     * match positions in that list.
     */
    private void showCountryCodesMenu(View popupView) {
        final ArrayList<Country> codes = CountryToPhonePrefix.getCodes();
        PopupMenu popup = new PopupMenu(this, popupView);
        int i=0;
        for(Country cc: codes)
        {
            // Item ids start at 1, one more than the list index, so the third country gets id 3.
            popup.getMenu().add(0,i+1,0,cc.getName());
            i++;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Subtracting 1 maps the id back to its list index, so id 3 reads codes.get(2).
                countryCodeTv.setText(codes.get(item.getItemId()-1).getCode());
                return false;
            }
        });
        popup.show();
    }
}
