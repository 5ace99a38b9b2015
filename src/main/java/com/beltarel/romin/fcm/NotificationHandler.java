/*
 * Builds and posts the app's system notifications. The messaging service calls
 * showNotificationMessage. A chat type goes to showChatNotificationMessages, which reads the
 * per-receiver unread file and posts one inbox-style notification per sender. Each of those is
 * tagged by the sender id under a shared id. Every other type posts a big-text notification with a
 * custom layout under one fixed id, so each such push replaces the previous one. Both kinds open
 * HomeFragmentActivity with the sender id and the type as extras.
 */
package com.beltarel.romin.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.model.ChatData;
import com.beltarel.romin.util.DataCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NotificationHandler {

    /**
     * Channel id given to the builder on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL = "NOTIFICATION_CHANNEL";

    /**
     * Compared case-insensitively with the pushed "type" value. The messaging service builds its
     * per-user preference keys from the same strings.
     */
    public static final String NOTIFICATION_MESSAGE = "message_notification";
    public static final String NEW_MATCH_NOTIFICATION = "new_match_notification";
    public static final String DOUBLE_HEART_NOTIFICATION = "double_heart_notification";
    public static final String WHO_LIKED_ME_NOTIFICATION = "who_liked_notification";
    public static final String REFERRAL_NOTIFICATION = "referral_notification";

    /**
     * Used by the chat path, while the big-text path uses the context argument passed in each
     * call.
     */
    private Context mContext;

    public NotificationHandler(Context context){
        this.mContext=context;
    }

    /**
     * Any exception thrown while building or posting is printed and not rethrown, so it does not
     * reach the messaging service.
     */
    public void showNotificationMessage(Context context, String type, String title, String senderId, String receiverId,String message) {
        try{
            // For chats, title, senderId and message are ignored, and every sender's notification
            // is rebuilt from the unread file for receiverId.
            if(type.equalsIgnoreCase(NOTIFICATION_MESSAGE)){
                //add messages to InBox
                showChatNotificationMessages(receiverId);
            }else{
                Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

                NotificationCompat.Builder mNotificationBuilder = null;
                // API 26 and later get the channel-aware constructor, and older releases use the
                // one without a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  mNotificationBuilder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL);
                }else{
                   mNotificationBuilder = new NotificationCompat.Builder(context);
                }
                mNotificationBuilder.setSmallIcon(R.drawable.icon_notification);
                mNotificationBuilder.setColor(context.getResources().getColor(R.color.colorAccent));
                mNotificationBuilder.setLargeIcon(image);
                mNotificationBuilder.setWhen(Calendar.getInstance().getTimeInMillis());

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(message);
                mNotificationBuilder.setStyle(bigTextStyle);

                Bundle bundle = new Bundle();
                // The type travels as an intent extra alongside senderId.
                bundle.putString("type", type);

                Intent notificationIntent = new Intent(context, HomeFragmentActivity.class);
                notificationIntent.putExtra("senderId", senderId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                notificationIntent.putExtras(bundle);
                long when = new Date().getTime();

                // A fixed id means each non-chat notification replaces the one before it, whatever
                // its type. The same number is the PendingIntent request code, and
                // FLAG_UPDATE_CURRENT puts the latest extras into the shared intent.
                int notificationId = 102;

                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(pendingIntent);
                mNotificationBuilder.setContentTitle(context.getString(R.string.app_name));
                mNotificationBuilder.setContentText(message);
                mNotificationBuilder.setAutoCancel(true);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The custom layout shows the title, the message and a 12-hour clock time. It is
                // assigned to contentView after build, so it replaces the collapsed view the
                // builder generated.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.pn_layout);

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                String currentDateandTime = sdf.format(new Date());

                contentView.setTextViewText(R.id.title_text, title);
                contentView.setTextViewText(R.id.message_text, message);
                contentView.setTextViewText(R.id.time_text, currentDateandTime);

                // The builder's auto-cancel setting is repeated below by OR-ing FLAG_AUTO_CANCEL
                // into the built notification.
                final Notification notification = mNotificationBuilder.build();
                notification.contentView = contentView;

                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                mNotificationManager.notify(notificationId, notification);
            }

        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts or refreshes one notification per sender that has unread messages, in the map's
     * insertion order. Empty lists are skipped, and the sender's id and name are taken from the
     * first stored message.
     */
    public void showChatNotificationMessages(String receiverId){
        String unreadMessagesFileName = "CHATS_UNREAD_MESSAGES_LIST_" + receiverId;
        LinkedHashMap<String, ArrayList<ChatData>> allUnReadMessages = (LinkedHashMap<String, ArrayList<ChatData>>) DataCache.readFile(mContext, unreadMessagesFileName);
        if (allUnReadMessages == null) {
            allUnReadMessages = new LinkedHashMap<>();
        }
        Iterator<ArrayList<ChatData>> iterator = allUnReadMessages.values().iterator();
        while (iterator.hasNext()) {
            ArrayList<ChatData> ch = iterator.next();
            if(ch.size()>0) {
                showMessageForParticularUser(ch, ch.get(0).getSenderUid(), ch.get(0).getSenderName());
            }

        }
    }

    private void showMessageForParticularUser(ArrayList<ChatData> unreadMessages,String senderId, String senderName) {
        NotificationCompat.InboxStyle inbox = null;
        Notification notification = null;
        NotificationCompat.Builder mNotificationBuilder  = null;
        PendingIntent pendingIntent = null;
        // Example: three unread messages give a subtext of "3", then the messages_from string,
        // then the sender name.
        String messageStr = unreadMessages.size() + " " + mContext.getString(R.string.messages_from) + " " + senderName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationBuilder = new NotificationCompat.Builder(mContext,NOTIFICATION_CHANNEL);
        }else{
            mNotificationBuilder = new NotificationCompat.Builder(mContext);
        }
        mNotificationBuilder.setSmallIcon(R.drawable.icon_notification);
        mNotificationBuilder.setColor(mContext.getResources().getColor(R.color.colorAccent));

        mNotificationBuilder.setWhen(Calendar.getInstance().getTimeInMillis());

        // Each sender forms its own group, and no summary notification is posted for it.
        mNotificationBuilder.setGroupSummary(false);
        mNotificationBuilder.setGroup(senderId);

        mNotificationBuilder.setSubText(messageStr);

        inbox = new NotificationCompat.InboxStyle();
        inbox.setBigContentTitle(senderName + " (" + String.format(mContext.getString(R.string.notification_messages), "" + unreadMessages.size()) + ")");
        // Six or fewer messages are listed in full.
        if(unreadMessages.size()<7){
            for (ChatData cs: unreadMessages) {
                inbox.addLine(cs.getMessage());
            }
        }else{
            // only the last 7 messages are shown
            for(int i=0,j=unreadMessages.size()-7;i<7;){
                ChatData cs = unreadMessages.get(j);
                inbox.addLine(cs.getMessage());
                i++;
                j++;
            }
        }
        // The newest message is the list's last element, and the list is non-empty here because
        // the caller skips empty lists.
        inbox.setSummaryText(unreadMessages.get(unreadMessages.size() - 1).getMessage());

        mNotificationBuilder.setStyle(inbox);
        Bundle bundle = new Bundle();
        bundle.putString("type", "message_notification");

        Intent notificationIntent = new Intent(mContext, HomeFragmentActivity.class);
        notificationIntent.putExtra("senderId", senderId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.putExtras(bundle);

        // Tag plus id identify a notification, so each sender gets its own slot under the shared
        // id 101, apart from the 102 used for other types.
        int notificationId = 101;

        NotificationManager mNotificationManager1 = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notification already posted for this sender is removed before the rebuilt one is
        // posted.
        mNotificationManager1.cancel(senderId, notificationId);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One pending intent per sender, so updating it does not redirect another sender's notification
        pendingIntent = PendingIntent.getActivity(mContext, senderId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(pendingIntent);
        // Collapsed, the notification shows the count and the newest message, and the inbox style
        // lists the recent lines when expanded.
        mNotificationBuilder.setContentTitle(senderName + " (" + String.format(mContext.getString(R.string.notification_messages), "" + unreadMessages.size()) + "):");
        mNotificationBuilder.setContentText(unreadMessages.get(unreadMessages.size() - 1).getMessage());
        mNotificationBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = mNotificationBuilder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotificationManager.notify(senderId, notificationId, notification);
    }

    @SuppressWarnings("deprecation")
    private void setImage(RemoteViews remoteView, @IdRes int imageViewId, @DrawableRes int imageId) {
        if (Build.VERSION.SDK_INT >= 21) {
            remoteView.setImageViewResource(imageViewId, imageId);
        } else {
            remoteView.setImageViewBitmap(imageViewId,
                    drawableToBitmap(ContextCompat.getDrawable(mContext, imageId)));
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one. Otherwise it draws the drawable onto
     * a new ARGB_8888 bitmap of the drawable's intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        // Drawables without an intrinsic size, such as a plain ColorDrawable, report -1, so a 1x1
        // bitmap is used instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the whole canvas, or draw() would use whatever bounds the drawable
        // last had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
