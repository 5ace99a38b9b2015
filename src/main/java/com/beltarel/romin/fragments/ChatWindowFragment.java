/*
 * Shows one conversation between the logged-in user and the UserData passed under the "Data"
 * argument, seeded from the local chat cache and reloaded on each "CHAT_MESSAGES" broadcast while
 * resumed. onCreateView wires the views, clears this partner's unread entry and notification, then
 * starts two separate chains of single Firebase reads: one may show a disconnected or blocked
 * notice and close the screen two seconds later through handler and runnable, the other fills the
 * "liked each other" header through setValue. Sending goes through RominFirebaseAPI, and a success
 * appends to chatMessages and the cache.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.MessageAdapter;
import com.beltarel.romin.model.ChatData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.webservice.RominFirebaseAPI;
import com.beltarel.romin.webservice.ServerListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ChatWindowFragment extends Fragment {

    /**
     * Holds the partner uid only between onResume and onPause, and the empty string otherwise;
     * being static, it is one value for the whole process.
     */
    public static String openChatUid = "";
    RecyclerView.LayoutManager recylerViewLayoutManager;
    private View view;
    private UserData currentUser;
    private UserData receiverData;
    private Activity activity;
    /**
     * The instance given to MessageAdapter; the code only changes it in place with clear, addAll
     * and add, each followed by refreshData.
     */
    private ArrayList<ChatData> chatMessages;
    private RecyclerView recyclerView;
    private TextView messageTv;
    private ImageView blockIv;
    private TextView descriptionTv;

    private MessageAdapter messageAdapter;

    /**
     * Expects a Serializable UserData under "Data" and a host that is a HomeFragmentActivity, or
     * the casts below throw. Order matters: view and receiverData are set before setUnknownUser
     * uses them, and currentUser is set before checkInappropriateUser and checkDoubleLike build
     * their database paths from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat_window, container, false);
        activity = getActivity();

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((HomeFragmentActivity) activity).popBack();
            }
        });

        messageTv = (TextView) view.findViewById(R.id.type_message_tv);
        descriptionTv = (TextView)view.findViewById(R.id.description_tv);


        receiverData = (UserData) getArguments().getSerializable("Data");
        // The second header is shown only when the partner is in neither the liked nor the
        // double-liked map held by the activity.
        if(!((HomeFragmentActivity) activity).iLikedUsersHM.containsKey(receiverData.getUid()) &&
                !((HomeFragmentActivity) activity).iDoubleLikedUsersHM.containsKey(receiverData.getUid())){
            setUnknownUser();
        }


        // Both headers open the same profile screen, flagging that it was opened from the chat.
        view.findViewById(R.id.profile_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("Data", receiverData);
                bundle.putBoolean("IS_FROM_CHAT_SCREEN", true);
                ((HomeFragmentActivity) activity).showFriendProfileScreen(
                        receiverData.getUid(), bundle);
            }
        });

        view.findViewById(R.id.profile_title2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("Data", receiverData);
                bundle.putBoolean("IS_FROM_CHAT_SCREEN", true);
                ((HomeFragmentActivity) activity).showFriendProfileScreen(
                        receiverData.getUid(), bundle);
            }
        });


        /*Notification Manager*/
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with this partner's uid as tag and id 101, so opening
        // the chat dismisses it.
        notificationManager.cancel(receiverData.getUid(), 101);

        // The unread cache is keyed per logged-in user; removing this partner's entry and writing
        // the map back marks the conversation read. A missing file gives a fresh empty map, so the
        // write still happens.
        LinkedHashMap<String, ArrayList<ChatData>> allUnReadMessages = (LinkedHashMap<String, ArrayList<ChatData>>) DataCache.readFile(getActivity(),
                "CHATS_UNREAD_MESSAGES_LIST_" + RominApplication.getInstance().getCurrentUser().getUid());
        if (allUnReadMessages == null) {
            allUnReadMessages = new LinkedHashMap<>();
        }
        allUnReadMessages.remove(receiverData.getUid());
        DataCache.writeFile(getActivity(), "CHATS_UNREAD_MESSAGES_LIST_" + RominApplication.getInstance().getCurrentUser().getUid(),
                allUnReadMessages);

        ((TextView) view.findViewById(R.id.profile_name_tv)).setText("" + receiverData.getUsername());
        ImageView profileIv = (ImageView) view.findViewById(R.id.chat_profile_iv);
        RominApplication.getInstance().loadImage(activity, receiverData.getProfileURL(), R.drawable.img_noprofile, profileIv);


        currentUser = RominApplication.getInstance().getCurrentUser();
        recyclerView = (RecyclerView) view.findViewById(R.id.chat_recycle);
        // The third argument turns on reverse layout, so adapter position 0 is drawn at the bottom
        // edge.
        recylerViewLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true);
        // Replaces the default divider drawable with a solid black_shade colour.
        Drawable mDivider = new ColorDrawable(activity.getResources().getColor(R.color.black_shade));
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL);
        ((DividerItemDecoration) dividerItemDecoration).setDrawable(mDivider);


        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(recylerViewLayoutManager);


        // Starts from whatever the chat cache holds for this partner; with nothing cached the list
        // stays empty, which later lets setValue show the double-like card.
        chatMessages = new ArrayList<>();
        HashMap<String, ArrayList<ChatData>> messages = DataCache.readChats(activity);
        ArrayList<ChatData> cms = messages.get(receiverData.getUid() + "");
        if (cms != null) {
            chatMessages.addAll(cms);
        }

        messageAdapter = new MessageAdapter(activity, chatMessages);
        recyclerView.setAdapter(messageAdapter);


        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        blockIv = (ImageView)view.findViewById(R.id.block_iv);
        blockIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    ((HomeFragmentActivity)activity).showMessageChattingUnmatchedDialog(receiverData,false);
            }
        });
        // Both chains run asynchronously and do not wait on each other, so either may finish
        // first.
        checkInappropriateUser();
        checkDoubleLike();

        return view;
    }

    /**
     * Sets activity as soon as the fragment is attached; onCreateView assigns the same host again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * First half of a four-read chain that stops at the first node found: INAPPROPRIATE_MESSAGE,
     * then FAKE_PROFILE, each under the partner's uid with the current user as child;
     * checkWhetherIamBlocked then repeats both with the uids swapped. Only non-null is tested, not
     * the content. A hit shows the disconnected notice and closes the chat 2000 ms later.
     * onCancelled only prints, ending the chain with the chat left open.
     */
    private void checkInappropriateUser(){
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("INAPPROPRIATE_MESSAGE").child(receiverData.getUid()).child(currentUser.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if (dataSnapshot.getValue() != null) {
                    ((HomeFragmentActivity)activity).showMessageChattingDisconnected(receiverData.getUsername());
                    handler.postDelayed(runnable,2000);

                } else {
                        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                                .child("FAKE_PROFILE").child(receiverData.getUid()).child(currentUser.getUid());
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {


                                if (dataSnapshot.getValue() != null) {
                                    ((HomeFragmentActivity)activity).showMessageChattingDisconnected(receiverData.getUsername());
                                    handler.postDelayed(runnable,2000);

                                } else {
                                    checkWhetherIamBlocked();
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

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }


    /**
     * Same two reads as checkInappropriateUser with the current user's uid as parent; a hit shows
     * the reported-and-blocked notice and closes the chat after 2000 ms, and when neither node
     * exists nothing more happens.
     */
    private void checkWhetherIamBlocked(){
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("INAPPROPRIATE_MESSAGE").child(currentUser.getUid()).child(receiverData.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if (dataSnapshot.getValue() != null) {
                    ((HomeFragmentActivity)activity).showReportedAnBlocked(receiverData.getUsername());
                    handler.postDelayed(runnable,2000);
                } else {

                        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                                .child("FAKE_PROFILE").child(currentUser.getUid()).child(receiverData.getUid());
                        ValueEventListener postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {


                                if (dataSnapshot.getValue() != null) {
                                    ((HomeFragmentActivity)activity).showReportedAnBlocked(receiverData.getUsername());
                                    handler.postDelayed(runnable,2000);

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

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Reads double_likes_user under the partner's uid for the current user as a String; a value
     * goes to setValue as a double like, and an absent one falls back to checkLikes.
     */
    private void checkDoubleLike(){

        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("double_likes_user").child(receiverData.getUid()).child(currentUser.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String value = dataSnapshot.getValue(String.class);
                if(value != null){
                    setValue(value,true);

                }else{
                    checkLikes();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Needs likes_user in both directions, current to partner and then partner to current. Only
     * when both exist is setValue called, with the timestamp from the second read (the inner value
     * shadows the outer one) and without the double-like card; if either is missing the
     * description text is left untouched.
     */
    private void checkLikes(){

        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("likes_user").child(currentUser.getUid()).child(receiverData.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String value = dataSnapshot.getValue(String.class);
                if(value != null){
                    DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                            .child("likes_user").child(receiverData.getUid()).child(currentUser.getUid());
                    ValueEventListener postListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {


                            String value = dataSnapshot.getValue(String.class);
                            if(value != null){
                                setValue(value,false);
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

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Fills the second header with the partner's name and picture; this is the only place its
     * visibility is set.
     */
    private void setUnknownUser(){
        view.findViewById(R.id.profile_title2).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.name_tv)).setText("" + receiverData.getUsername());
        ImageView iv = (ImageView) view.findViewById(R.id.chat_profile_iv2);
        RominApplication.getInstance().loadImage(activity, receiverData.getProfileURL(), R.drawable.img_noprofile, iv);
    }

    /**
     * Formats the description with the partner's name and the date in value, read as epoch
     * milliseconds. If value does not parse, the exception is printed and date keeps its
     * construction time, so today's date is shown. Example: "86400000" is one day past the epoch,
     * printed as 02/01/1970 in a UTC time zone.
     */
    private void setValue(String value , boolean isDoubleLike){
        String formatString = activity.getString(R.string.you_liked_each_other);
        Date date = new Date();
        try {
            date.setTime(Long.parseLong(value));
        }catch(Exception e){
            e.printStackTrace();
        }

        Spanned textSpanned = Html.fromHtml(String.format(formatString, receiverData.getUsername(),
                new SimpleDateFormat("dd/MM/yyyy").format(date)));
        descriptionTv.setText(textSpanned);

        // The card appears only for a double like on a chat with no messages yet; every other call
        // hides it.
        if(isDoubleLike && chatMessages.size() == 0) {
            view.findViewById(R.id.double_liked_layout).setVisibility(View.VISIBLE);
            int labelColor = activity.getResources().getColor(R.color.dark_yellow);
            // %X prints the ARGB int in hex and substring(2) drops the alpha byte, leaving RRGGBB
            // for the HTML string: an opaque 0xFFCC9900 prints "FFCC9900" and becomes "CC9900".
            String colorString = String.format("%X", labelColor).substring(2);
            String formatString1 = activity.getString(R.string.double_liked);
            Spanned textSpanned1 = Html.fromHtml(String.format(formatString1, colorString, receiverData.getUsername(),
                    new SimpleDateFormat("dd/MM/yyyy").format(date)));
            TextView descTv = (TextView) view.findViewById(R.id.double_tv);
            descTv.setText(textSpanned1);

            ImageView receiverIv =(ImageView)view.findViewById(R.id.receiver_profile_iv);
            RominApplication.getInstance().loadImage(activity, receiverData.getProfileURL(), R.drawable.img_noprofile, receiverIv);

        }else{
            view.findViewById(R.id.double_liked_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the whole conversation from the chat cache instead of appending, so the list matches
     * what the cache holds; it also hides the double-like card.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            /*new message received*/
            chatMessages.clear();
            HashMap<String, ArrayList<ChatData>> messages = DataCache.readChats(activity);
            ArrayList<ChatData> cms = messages.get(receiverData.getUid());
            if (cms != null) {
                chatMessages.addAll(cms);
            }
            messageAdapter.refreshData();
            recyclerView.scrollToPosition(chatMessages.size());
            view.findViewById(R.id.double_liked_layout).setVisibility(View.GONE);
        }
    };

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so runnable's popBack
     * runs on that thread.
     */
    Handler handler = new Handler();
    // Closes the chat screen
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if(activity != null) {

                // Any exception from popBack is printed and swallowed, so a delayed close cannot
                // crash the app.
                try {
                    ((HomeFragmentActivity) activity).popBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Registration and the openChatUid mark are redone on every resume and undone in onPause, so
     * broadcasts reach this screen only while it is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("CHAT_MESSAGES");
        activity.registerReceiver(receiver, filter);

        openChatUid = receiverData.getUid();


    }

    @Override
    public void onPause() {
        super.onPause();

        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.unregisterReceiver(receiver);
        RominApplication.getInstance().hideKeyboard(messageTv);
        openChatUid = "";


    }

    /**
     * A pending close is dropped when the user leaves the chat first; a new view checks again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeCallbacks drops every pending post of runnable from handler's queue.
        handler.removeCallbacks(runnable);
    }

    /**
     * Empty text is ignored. The field is cleared before the server answers; a failed send adds
     * nothing to the list and puts the text back.
     */
    private void sendMessage() {
        final String message = messageTv.getText().toString();

        if (!message.isEmpty()) {
            // Clearing before the request means a second tap reads empty text and is ignored, so
            // the same text is not sent twice while waiting.
            messageTv.setText("");

            // Sends the text with the "message_notification" type and the partner's uid and name;
            // the ServerListener result arrives later.
            RominFirebaseAPI.getInstance().sendMessage(message, "message_notification", receiverData.getUid(), receiverData.getUsername(), new ServerListener() {

                @Override
                public void onSuccess() {
                    // The local copy uses the device clock for its time, the current user as
                    // sender, and the type "TEXT".
                    ChatData chatData = new ChatData(currentUser.getUid(), receiverData.getUid(), currentUser.getUsername(), receiverData.getUsername(),
                            message, "TEXT", Calendar.getInstance().getTimeInMillis());

                    chatMessages.add(chatData);


                    // When no user is logged in, the message stays in chatMessages but is neither
                    // cached nor shown by a refresh.
                    if (RominApplication.getInstance().getCurrentUser() != null) {
                        DataCache.writeChats(activity, chatMessages);
                        // Adapter and view changes are posted to the UI thread, since the
                        // callback's thread is chosen by RominFirebaseAPI.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.refreshData();
                                recyclerView.scrollToPosition(chatMessages.size());
                                view.findViewById(R.id.double_liked_layout).setVisibility(View.GONE);
                            }
                        });

                    }
                }

                @Override
                public void onFailed(final String errorMessage) {
                    System.out.println("error");
                    // The message goes back into the field, unless something new was typed, and
                    // the error is shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (messageTv.getText().length() == 0) {
                                messageTv.setText(message);
                            }
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

}
