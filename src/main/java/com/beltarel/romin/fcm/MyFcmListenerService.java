/*
 * Handles each Firebase Cloud Messaging push that reaches the app. A push with a notification part
 * is shown at once with the app name as the title. A data-only push is routed by its "type" field.
 * A chat message is appended to the receiver's cached conversation and, unless that sender's chat
 * is open, to a per-receiver unread map. NotificationHandler later reads that map to build inbox
 * notifications. Match, double-heart, who-liked and referral pushes show a notification only to
 * the signed-in receiver, and only when that user's preference allows it. A referral push also
 * adds hearts to the receiver's record in the Realtime Database.
 */
package com.beltarel.romin.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.fragments.ChatWindowFragment;
import com.beltarel.romin.model.ChatData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Runs once per delivered push and keeps no fields, so all state lives in DataCache files,
 * SharedPreferences and the application singleton.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A notification payload takes precedence: the data map is only printed, so the type-based
        // routing below does not run for such pushes.
        if (message.getNotification() != null){
            String msg = message.getNotification().getBody();
            NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
            //show notification message
            System.out.println(">>>>>>>>>>>>>>" + message.getData());
            // The empty type fails the chat check in NotificationHandler, so it takes the big-text
            // branch with the app name as the title.
            notificationHandler.showNotificationMessage(getApplicationContext(),"",getString(R.string.app_name),"","",msg);
        }
        else{
            // In a data-only push every field is a string in the data map, and an absent key
            // yields null.
            String msg = message.getData().get("message");
            String senderId = message.getData().get("sender_id");
            String receiverId = message.getData().get("receiver_id");
            String receiverName = message.getData().get("receiver_name");
            String senderName = message.getData().get("sender_name");
            String time = message.getData().get("time");
            String type = message.getData().get("type");

            // A missing receiver falls back to the signed-in user, or to an empty id when nobody
            // is signed in, so the equalsIgnoreCase calls on receiverId below get a non-null
            // string.
            if(receiverId == null){
                if(RominApplication.getInstance().getCurrentUser()!=null) {
                    receiverId = RominApplication.getInstance().getCurrentUser().getUid();
                }else{
                    receiverId = "";
                }
            }

            // The same fallback applies to the receiver name stored in the ChatData.
            if(receiverName == null){
                if(RominApplication.getInstance().getCurrentUser()!=null) {
                    receiverName = RominApplication.getInstance().getCurrentUser().getUsername();
                }else{
                    receiverName = "";
                }
            }


            // The stored timestamp is the device clock at arrival, not the pushed "time" value,
            // and the message kind is fixed to TEXT.
            if (type.equalsIgnoreCase(NotificationHandler.NOTIFICATION_MESSAGE)) {
                ChatData cd = new ChatData(senderId, receiverId, senderName, receiverName, msg, "TEXT", Calendar.getInstance().getTimeInMillis());

                //writing message to local file
                ArrayList<ChatData> cms = DataCache.readChats(MyFcmListenerService.this, receiverId).get(senderId);
                // readChats returns the receiver's conversations keyed by the other party's id, so
                // the first message from a new sender starts an empty list.
                if (cms == null) {
                    cms = new ArrayList<>();
                }
                cms.add(cd);
                // The sender's whole list is written back under the receiver's id, so the new
                // message is persisted after the earlier ones.
                DataCache.writeChats(MyFcmListenerService.this, cms, receiverId);


                //update the un-read message
                if (!ChatWindowFragment.openChatUid.equalsIgnoreCase(senderId)) {
                    // Unread messages live in a separate file per receiver, holding a map from
                    // sender id to messages. showChatNotificationMessages builds the same file
                    // name, so the prefix must stay identical in both classes.
                    String unReadMessageFilNameStr = "CHATS_UNREAD_MESSAGES_LIST_" + receiverId;
                    LinkedHashMap<String, ArrayList<ChatData>> allUnReadMessages = (LinkedHashMap<String, ArrayList<ChatData>>) DataCache.readFile(getApplicationContext(), unReadMessageFilNameStr);

                    // A null result from readFile starts an empty map.
                    if (allUnReadMessages == null) {
                        allUnReadMessages = new LinkedHashMap<>();
                    }
                    ArrayList<ChatData> unreadMessages = allUnReadMessages.get(senderId);
                    if (unreadMessages == null) {
                        unreadMessages = new ArrayList<>();
                    }
                    unreadMessages.add(cd);
                    // Putting an existing key again keeps its position in a LinkedHashMap, so
                    // senders stay in the order in which they first had unread messages.
                    allUnReadMessages.put(senderId, unreadMessages);
                    DataCache.writeFile(getApplicationContext(), unReadMessageFilNameStr, allUnReadMessages);
                }

                // A chat notification appears only when the push is addressed to the signed-in
                // user and that sender's chat is not the one open.
                if (RominApplication.getInstance().getCurrentUser() != null && receiverId.equalsIgnoreCase(RominApplication.getInstance().getCurrentUser().getUid())) {
                    if(!ChatWindowFragment.openChatUid.equalsIgnoreCase(senderId)) {
                        SharedPreferences localprefences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Preference keys are prefixed with the user id, so each account keeps its
                        // own switches, and an absent key counts as enabled.
                        boolean startNotification = localprefences.getBoolean(receiverId + "_message_notification", true);
                        if (startNotification) {
                            //show notification message
                            NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                            // With the chat type, the handler rebuilds its notifications from the
                            // unread file, so the write above must come before this call.
                            notificationHandler.showNotificationMessage(getApplicationContext(),type,senderName,senderId,receiverId,msg);
                        }
                    }
                }
                //Broadcast Receiver to call when message arrived
                Intent broadcastIntent = new Intent();
                // This is sent for every chat message, whether or not a notification is shown, so
                // any registered receiver can reload from the cache.
                broadcastIntent.setAction("CHAT_MESSAGES");
                sendBroadcast(broadcastIntent);
            }
            //notifications for user
            if (RominApplication.getInstance().getCurrentUser() != null && receiverId.equalsIgnoreCase(RominApplication.getInstance().getCurrentUser().getUid())) {
                if (type.equalsIgnoreCase(NotificationHandler.NEW_MATCH_NOTIFICATION)) {
                    SharedPreferences localprefences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean startNotification = localprefences.getBoolean(receiverId + "_new_match_notification", true);
                    if (startNotification) {
                        //show notification message
                        NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                        notificationHandler.showNotificationMessage(getApplicationContext(),type,senderName,senderId,receiverId,msg);
                    }
                }else if(type.equalsIgnoreCase(NotificationHandler.DOUBLE_HEART_NOTIFICATION)){
                    SharedPreferences localprefences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean startNotification = localprefences.getBoolean(receiverId + "_double_heart_notification", true);
                    if (startNotification) {
                        //show notification message
                        NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                        notificationHandler.showNotificationMessage(getApplicationContext(),type,senderName,senderId,receiverId,msg);
                    }
                }else if(type.equalsIgnoreCase(NotificationHandler.WHO_LIKED_ME_NOTIFICATION)){
                    SharedPreferences localprefences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean startNotification = localprefences.getBoolean(receiverId + "_who_liked_notification", true);
                    if (startNotification) {

                        // LikesCount is one device-wide counter, not keyed by user, of the likes
                        // seen since the last who-liked notification.
                        int likesCount = localprefences.getInt("LikesCount",0);
                        likesCount = likesCount +1;
                        int likesMustBe =1;
                        // The receiver's _likes_user setting picks the batch size: 2 means every
                        // tenth like, 3 every hundredth, and any other value every like. For
                        // example, with setting 2 and a stored count of 9, the next like gives 10
                        // >= 10, shows a notification and clears the counter. With a stored count
                        // of 8 it would only store 9.
                        if(localprefences.getInt(receiverId+"_likes_user",1) == 2){
                            likesMustBe = 10;
                        }else if(localprefences.getInt(receiverId+"_likes_user",1) == 3){
                            likesMustBe = 100;
                        }
                        if(likesCount>=likesMustBe){
                            //show notification message
                            NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                            notificationHandler.showNotificationMessage(getApplicationContext(),type,senderName,senderId,receiverId,msg);
                            // Removing the key makes the next read return the default 0, which
                            // starts a new batch.
                            localprefences.edit().remove("LikesCount").commit();
                        }else{
                            localprefences.edit().putInt("LikesCount",likesCount).commit();
                        }
                    }
                }
                //Broadcast Receiver to call when message arrived
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("LikedByUsers");
                sendBroadcast(broadcastIntent);
            }
            //notifications for user
            if (type.equalsIgnoreCase(NotificationHandler.REFERRAL_NOTIFICATION)) {
                if (RominApplication.getInstance().getCurrentUser() != null && receiverId.equalsIgnoreCase(RominApplication.getInstance().getCurrentUser().getUid())) {
                    //show notification message
                    NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                    notificationHandler.showNotificationMessage(getApplicationContext(),type,senderName,senderId,receiverId,msg);
                }
                // This is a single read of the receiver's user node. Its callback arrives later,
                // after onMessageReceived has returned.
                DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(receiverId);
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Reward the receiver with 10 extra hearts
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            UserData data = dataSnapshot.getValue(UserData.class);
                            // Example: a record with 5 hearts is written back with 15.
                            int heartsRemaing = data.getNumberOfHeartsRemaining();
                            heartsRemaing = heartsRemaing + 10;
                            data.setNumberOfHeartsRemaining(heartsRemaing);
                            // The whole UserData object read above is written back under its own
                            // uid with only the heart count changed.
                            FirebaseDatabase.getInstance().getReference().child("users").child(data.getUid()).setValue(data);
                            // Only the receiver's own record becomes the current user
                            if (RominApplication.getInstance().getCurrentUser() != null && data.getUid().equalsIgnoreCase(RominApplication.getInstance().getCurrentUser().getUid())) {
                                RominApplication.getInstance().setCurrentUser(data);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed read is only printed, and no hearts are granted.
                        System.out.println("Database error");
                    }
                };
                // Registering the listener starts the one-time fetch, and nothing here waits for
                // its result.
                mPostReference.addListenerForSingleValueEvent(postListener);
            }
        }
    }
}
