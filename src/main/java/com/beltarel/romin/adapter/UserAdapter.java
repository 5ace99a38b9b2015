/*
 * Lists chat partners, newest at the top, with their name, last cached message, photo, bookmark
 * star and unread count. The adapter keeps the full list and a filtered copy: filter rebuilds the
 * copy, and delete removes a user from both. Bookmarks live in default preferences as one string
 * keyed by the current user's uid. Unread messages come from a cached map from uid to messages.
 * Swipes slide the row left to reveal a delete panel or right to hide it, and a right swipe also
 * toggles the bookmark through the listener. A tap opens the chat screen.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.ChatData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.util.OnBookmarkListener;
import com.beltarel.romin.widget.CircularImageView;
import com.beltarel.romin.widget.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    /**
     * The list the rows show; filter rebuilds it from originalUsers.
     */
    ArrayList<UserData> users;
    /**
     * The caller's list itself, so removing a user on delete also changes the caller's list.
     */
    ArrayList<UserData> originalUsers;
    Context context;
    OnBookmarkListener listener;

    public UserAdapter(Context context,ArrayList<UserData> users,OnBookmarkListener listener) {
        this.context = context;
        // A copy, so filtering can clear it without touching the full list.
        this.users = new ArrayList<>(users);
        this.originalUsers = users;
        this.listener=listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_main_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int initialPosition) {
        // Users are shown in reverse order
        final int position=users.size()-1-initialPosition;
        // With five users, adapter position 0 binds index 4, so the last user in the list is shown
        // first.
        holder.nameTv.setText(users.get(position).getUsername());

        // The last cached chat is shown as the recent message. With no cached chats the text is
        // cleared, since a recycled row still holds the text of its last user.
        ArrayList<ChatData> cms = DataCache.readChats(context).get(users.get(position).getUid());
        // Both a missing entry and an empty list leave the message blank.
        if(cms!=null && cms.size()>0) {
            String chat = cms.get(cms.size() - 1).getMessage();
            holder.recentMessageTv.setText("" + chat);
        }else{
            holder.recentMessageTv.setText("");
        }

        String url = "" + users.get(position).getProfileURL();
        // The no-profile drawable is used while the image loads or when none is found.
        RominApplication.getInstance().loadImage(context, url, R.drawable.img_noprofile, holder.profileIv);

        // Bookmarked uids are kept together in one string per current user, so membership below is
        // a substring test.
        String favourites=PreferenceManager.getDefaultSharedPreferences(context).getString("CHATS_BOOKMARK_"+ RominApplication.getInstance().getCurrentUser().getUid(),"");
        if(favourites==null){
            favourites="";
        }

        if(favourites.contains(users.get(position).getUid())){
            holder.favouriteIv.setImageResource(R.drawable.icon_fav_p);
        }else{
            holder.favouriteIv.setImageResource(R.drawable.icon_fav_n);
        }


        // The unread cache maps each partner's uid to their unread messages; a missing file counts
        // as no unread messages.
        LinkedHashMap<String,ArrayList<ChatData>> allUnReadMessages=(LinkedHashMap<String,ArrayList<ChatData>>)DataCache.readFile(context,"CHATS_UNREAD_MESSAGES_LIST_"+RominApplication.getInstance().getCurrentUser().getUid());
        if(allUnReadMessages==null){
            allUnReadMessages=new LinkedHashMap<String, ArrayList<ChatData>>();
        }

        ArrayList<ChatData> unreadMessages=allUnReadMessages.get(users.get(position).getUid());
        if(unreadMessages==null){
            unreadMessages=new ArrayList<>();
        }

        if(unreadMessages.size()>0){
            holder.countTv.setText(""+unreadMessages.size());
            holder.countTv.setVisibility(View.VISIBLE);
        }else{
            // Invisible rather than gone, so the row keeps the badge's space and its layout stays
            // the same.
            holder.countTv.setVisibility(View.INVISIBLE);
        }

        holder.favouriteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener decides whether to add or remove the bookmark and stores the
                // change.
                listener.onBookmark(users.get(position).getUid());
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the bookmark string again at click time, since it may have changed after
                // the row was bound.
                String favourites=PreferenceManager.getDefaultSharedPreferences(context).getString("CHATS_BOOKMARK_"+RominApplication.getInstance().getCurrentUser().getUid(),"");
                // replaceAll removes every occurrence of this uid from the stored string, so the
                // user is no longer starred.
                favourites=favourites.replaceAll(users.get(position).getUid(),"");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CHATS_BOOKMARK_"+ RominApplication.getInstance().getCurrentUser().getUid(),favourites).commit();
                // The listener and the chat cache are told about the deletion before the row's
                // user leaves either list.
                listener.deletedUserChat(users.get(position).getUid());
                DataCache.removeChat(context,users.get(position).getUid());
                // Removed only after every uid read above, since position then refers to a
                // different user. Removed from the full list too, or the next filter brings it back.
                originalUsers.remove(users.get(position));
                users.remove(position);
                notifyDataSetChanged();
                // Slides the row back to its resting place, because the holder will be reused for
                // another user.
                swipeRight(holder.profileLayout,holder.deleteLayout);
            }
        });

        holder.rootView.setOnTouchListener(new OnSwipeTouchListener(context){
            public void onSwipeTop() {

            }
            // Hides the delete panel and then toggles the bookmark, redrawing so the star matches
            // the new state.
            public void onSwipeRight() {
                swipeRight(holder.profileLayout,holder.deleteLayout);
                listener.onBookmark(users.get(position).getUid());
                notifyDataSetChanged();
            }
            public void onSwipeLeft() {
                swipeLeft(holder.profileLayout,holder.deleteLayout);
            }
            public void onSwipeBottom() {

            }

            public void onClick() {
                Bundle bundle=new Bundle();
                // The context must be a HomeFragmentActivity, or this cast throws when the row is
                // tapped.
                bundle.putSerializable("Data",users.get(position));
                ((HomeFragmentActivity)context).showChatWindowScreen(bundle);
            }
        });

    }

    /**
     * Resting state: the profile sits 16dp from the left and the delete panel is pushed 68dp past
     * the right edge, out of sight.
     */
    private void swipeRight(View profileLayout,View deleteLayout){
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)profileLayout.getLayoutParams();
        layoutParams.leftMargin=(int)context.getResources().getDimension(R.dimen.margin_16dp);
        profileLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1=(RelativeLayout.LayoutParams)deleteLayout.getLayoutParams();
        layoutParams1.rightMargin=-1*(int)context.getResources().getDimension(R.dimen.margin_68dp);
        deleteLayout.setLayoutParams(layoutParams1);
    }

    /**
     * Reveal state: the profile moves 52dp off the left edge and the delete panel's right margin
     * becomes zero, so it slides into view.
     */
    private void swipeLeft(View profileLayout,View deleteLayout){
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)profileLayout.getLayoutParams();
        layoutParams.leftMargin=-1*(int)context.getResources().getDimension(R.dimen.margin_52dp);
        profileLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1=(RelativeLayout.LayoutParams)deleteLayout.getLayoutParams();
        layoutParams1.rightMargin=0;
        deleteLayout.setLayoutParams(layoutParams1);
    }


    @Override
    public int getItemCount() {
        // Counts the filtered list, so the row count drops while a filter is active.
        return users.size();
    }

    // Filters users by name
    public void filter(String charText) {
        // An empty query restores every user from the full list; otherwise only users whose names
        // contain it, ignoring case, are kept.
        charText = charText.toLowerCase(Locale.getDefault());
        users.clear();
        if (TextUtils.isEmpty(charText)) {
            users.addAll(originalUsers);
        } else {
            for (UserData user : originalUsers) {
                // A search for "ANN" is lowercased to "ann" and keeps a user named "Joanna".
                if (user.getUsername().toLowerCase().contains(charText.toLowerCase())) {
                    users.add(user);
                }
            }
        }
        // One full redraw, since the kept users can land at any position.
        notifyDataSetChanged();
    }


    /**
     * Caches the row's views once per holder, so each bind only sets their content and listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView recentMessageTv;
        CircularImageView profileIv;
        LinearLayout deleteLayout,profileLayout;
        View rootView;
        ImageView favouriteIv;
        TextView countTv;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView=itemView;
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            recentMessageTv = (TextView) itemView.findViewById(R.id.recent_message_tv);
            profileIv = (CircularImageView) itemView.findViewById(R.id.profile_iv);
            deleteLayout=(LinearLayout)itemView.findViewById(R.id.delete_layout);
            profileLayout=(LinearLayout)itemView.findViewById(R.id.profile_layout);
            favouriteIv=(ImageView)itemView.findViewById(R.id.fav_btn);
            countTv=(TextView)itemView.findViewById(R.id.count_tv);
        }
    }
}
