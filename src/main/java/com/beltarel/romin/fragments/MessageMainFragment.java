/*
 * Shows the chat list and a strip of up to five liked users. Chat partner ids are the keys of
 * DataCache.readChats. Each id is fetched from "users/<id>" by its own single read, and the users
 * gather in originalChatUsersMap. After every response, checkAndReloadData rebuilds chatUsers from
 * that map, with bookmarked ids moved behind the others, and reapplies the search filter. Two
 * broadcast receivers, registered in onCreateView and removed in onDestroy, refresh the chat list
 * on "CHAT_MESSAGES" and the liked strip on "USER_UPDATED". The strip is filled from four user
 * maps held by HomeFragmentActivity, in a fixed priority order.
 */
package com.beltarel.romin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.UserAdapter;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.util.OnBookmarkListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class MessageMainFragment extends Fragment implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    RecyclerView.LayoutManager recylerViewLayoutManager;
    private UserData currentUser;
    private ArrayList<UserData> chatUsers;
    /**
     * Holds every fetched chat partner, keyed by uid in arrival order. chatUsers is the ordered
     * copy that the adapter displays.
     */
    private LinkedHashMap<String, UserData> originalChatUsersMap;
    private LinearLayout likedUsersLayout;
    private SearchView searchView;
    private UserAdapter messageAdapter;
    private TextView hintTv = null;
    private ImageView searchIv = null;
    private int screeenWidth = 0;
    private View view;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDataInLayouts();
        }
    };
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChatList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_message_main, container, false);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The width is in pixels, and the search icon's left margin below is computed from it.
        screeenWidth = display.getWidth();
        currentUser = RominApplication.getInstance().getCurrentUser();
        recyclerView = (RecyclerView) view.findViewById(R.id.list_profile_rc);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        // The loop takes the hint text and the icon from the search bar's children. A later child
        // of the same kind replaces an earlier one.
        LinearLayout searchBarLayout = (LinearLayout) searchView.findViewById(R.id.search_bar);
        for (int i = 0; i < searchBarLayout.getChildCount(); i++) {
            View view = searchBarLayout.getChildAt(i);
            if (view instanceof TextView) {
                hintTv = (TextView) view;
                hintTv.setVisibility(View.VISIBLE);
                hintTv.setHint(getString(R.string.search));

                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) hintTv.getLayoutParams();
                params1.leftMargin = (int) getResources().getDimension(R.dimen.size_10dp);
                hintTv.setLayoutParams(params1);
            } else if (view instanceof ImageView) {
                searchIv = (ImageView) view;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                // This pushes the icon toward the right edge. For example, if those dimensions
                // resolve to 204, 96, 60 and 96 px, a 1080 px screen gives 1080-204-96+60-96 = 744
                // px.
                params.leftMargin = screeenWidth - (int) getResources().getDimension(R.dimen.margin_68dp)
                        - (int) getResources().getDimension(R.dimen.margin_32dp)
                        + (int) getResources().getDimension(R.dimen.size_20dp)
                        - (int) getResources().getDimension(R.dimen.margin_32dp);
                searchIv.setLayoutParams(params);
            }
        }

        searchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom hint is hidden while the search field is open, and the close listener
                // shows it again.
                hintTv.setVisibility(View.GONE);
                searchView.setIconified(false);
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintTv.setVisibility(View.GONE);
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hintTv.setVisibility(View.VISIBLE);
                // Returning false lets SearchView carry out its normal close behaviour.
                return false;
            }
        });

        recylerViewLayoutManager = new LinearLayoutManager(getActivity());

        originalChatUsersMap = new LinkedHashMap<>();
        chatUsers = new ArrayList<>();
        messageAdapter = new UserAdapter(getActivity(), chatUsers, new OnBookmarkListener() {
            @Override
            public void onBookmark(String uid) {
                // Bookmarks are kept as a comma-joined string of uids under "CHATS_BOOKMARK_<own
                // uid>". The toggle uses substring matching, and removal leaves its commas behind.
                // For example, toggling "a" in ",a,b" gives ",,b", and the empty pieces are
                // skipped when the string is split later.
                String favourites = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CHATS_BOOKMARK_" + RominApplication.getInstance().getCurrentUser().getUid(), "");
                if (favourites.contains(uid)) {
                    favourites = favourites.replace(uid, "");
                } else {
                    favourites = favourites + "," + uid;
                }
                // commit() writes synchronously, so checkAndReloadData reads the updated string.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("CHATS_BOOKMARK_" + RominApplication.getInstance().getCurrentUser().getUid(), favourites).commit();
                checkAndReloadData();
            }

            @Override
            public void deletedUserChat(String uid) {
                // Only the map and the empty-state label change here. chatUsers is rebuilt from
                // the map the next time checkAndReloadData runs.
                originalChatUsersMap.remove(uid);
                if (originalChatUsersMap.size() > 0) {
                    view.findViewById(R.id.no_chats_tv).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.no_chats_tv).setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerView.setAdapter(messageAdapter);
        Drawable mDivider = new ColorDrawable(getActivity().getResources().getColor(R.color.black_shade));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(mDivider);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(recylerViewLayoutManager);

        // Runs before the receivers are registered, so the first load does not depend on a
        // broadcast.
        updateChatList();

        likedUsersLayout = (LinearLayout) view.findViewById(R.id.likes_users_layout);
        view.findViewById(R.id.seeall_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).showLikesFragmentScreen();
            }
        });

        searchView.setOnQueryTextListener(this);

        loadDataInLayouts();

        // Both receivers stay registered until onDestroy, so each broadcast received until then
        // triggers a refresh.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHAT_MESSAGES");
        getActivity().registerReceiver(chatReceiver, intentFilter);

        IntentFilter msgIntentFilter = new IntentFilter();
        msgIntentFilter.addAction("USER_UPDATED");
        getActivity().registerReceiver(receiver, msgIntentFilter);

        return view;
    }

    private void updateChatList() {
        // The map is cleared before the reads are issued and then refills as responses arrive.
        // Every response re-renders, so the visible list grows one user at a time. Null users and
        // the signed-in user's own record are left out.
        Set<String> chats = DataCache.readChats(getActivity()).keySet();
        originalChatUsersMap.clear();
        for (String userStr : chats) {
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(userStr);
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserData user = dataSnapshot.getValue(UserData.class);
                    if (user != null && RominApplication.getInstance().getCurrentUser() != null && !RominApplication.getInstance().getCurrentUser().getUid().equalsIgnoreCase(user.getUid())) {
                        originalChatUsersMap.put(user.getUid(), user);
                    }

                    if (originalChatUsersMap.size() > 0) {
                        view.findViewById(R.id.no_chats_tv).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.no_chats_tv).setVisibility(View.VISIBLE);
                    }

                    checkAndReloadData();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a failed read, only the empty-state label is updated, and the list is not
                    // rebuilt.
                    System.out.println("Database error");
                    if (originalChatUsersMap.size() > 0) {
                        view.findViewById(R.id.no_chats_tv).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.no_chats_tv).setVisibility(View.VISIBLE);
                    }
                }
            };
            mPostReference.addListenerForSingleValueEvent(postListener);
        }
    }

    /**
     * Each bookmarked uid that is present is removed and re-inserted into the LinkedHashMap copy,
     * which moves it to the end. For example, a map ordered a,b,c with bookmarks ",a" becomes
     * b,c,a. Bookmarks come after non-bookmarks, in bookmark-string order.
     */
    private void checkAndReloadData() {
        chatUsers.clear();

        LinkedHashMap<String, UserData> chatMap = new LinkedHashMap<>();
        chatMap.putAll(originalChatUsersMap);

        Context mContext = getActivity();
        // getActivity() returns null when the fragment is detached. In that case nothing is
        // rebuilt, and chatUsers stays empty after the clear above.
        if (mContext != null) {
            String favourites = PreferenceManager.getDefaultSharedPreferences(mContext).getString("CHATS_BOOKMARK_" + RominApplication.getInstance().getCurrentUser().getUid(), "");
            String[] bookmarkedIds = favourites.split(",");
            int i;
            for (i = 0; i < bookmarkedIds.length; i++) {
                String bUid = bookmarkedIds[i];
                if (!bUid.isEmpty()) {
                    if (originalChatUsersMap.containsKey(bUid)) {
                        chatMap.remove(bUid);
                        chatMap.put(bUid, originalChatUsersMap.get(bUid));
                    }
                }
            }

            chatUsers.clear();
            chatUsers.addAll(chatMap.values());

            // Reapplies the adapter's filter with the current query text, so a typed search
            // survives each reload.
            messageAdapter.filter(searchView.getQuery().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreateView.
        getActivity().unregisterReceiver(chatReceiver);
        getActivity().unregisterReceiver(receiver);
    }

    private void loadDataInLayouts() {
        // The strip is rebuilt only while it holds fewer than five children. Once five are shown,
        // later "USER_UPDATED" broadcasts leave it unchanged.
        if (likedUsersLayout.getChildCount() < 5) {
            likedUsersLayout.removeAllViews();
            // Maps are merged in priority order, and each later map is added only while the total
            // is still under five. putAll on a repeated uid replaces the value but keeps its first
            // position. For example, 3 entries plus 4 from the second map give 7, the last two
            // maps are skipped, and the list is trimmed to 5.
            LinkedHashMap<String, UserData> temp = new LinkedHashMap<>();
            temp.putAll(((HomeFragmentActivity) getActivity()).othersDoubleLikedMeUsersHM);
            if (temp.size() < 5) {
                temp.putAll(((HomeFragmentActivity) getActivity()).othersLikedMeUsersHM);
            }
            if (temp.size() < 5) {
                temp.putAll(((HomeFragmentActivity) getActivity()).iDoubleLikedUsersHM);
            }
            if (temp.size() < 5) {
                temp.putAll(((HomeFragmentActivity) getActivity()).iLikedUsersHM);
            }
            ArrayList<UserData> tempList = new ArrayList<>();
            tempList.addAll(temp.values());
            while (tempList.size() > 5) {
                tempList.remove(tempList.size() - 1);
            }
            // With no users to show, the activity's checkLikes is asked to fetch them.
            if (tempList.size() <= 0) {
                ((HomeFragmentActivity) getActivity()).checkLikes();
            }
            for (int i = 0; i < tempList.size(); i++) {
                final UserData user = tempList.get(i);
                View likedUserView = LayoutInflater.from(getActivity()).inflate(R.layout.like_member_item, null, false);
                TextView nameTv = (TextView) likedUserView.findViewById(R.id.name_tv);
                nameTv.setText(user.getUsername() + "");
                final ImageView profileIv = (ImageView) likedUserView.findViewById(R.id.profile_iv);

                String url = user.getProfileURL() + "";
                float size = getResources().getDimension(R.dimen.size_100dp);
                Glide.with(getActivity())
                        .load(url)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>((int) size, (int) size) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                if (resource != null) {
                                    Bitmap bitmap = RominApplication.getInstance().fastblur(resource, 0.3f, 8);
                                    profileIv.setImageBitmap(bitmap);
                                }
                            }
                        });

                likedUsersLayout.addView(likedUserView);
                profileIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProfileScreen(user);
                    }
                });

                nameTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProfileScreen(user);
                    }
                });
            }
        }
    }

    /**
     * The profile screen receives the serialized user under "Data" and the flag 1 under
     * "PROTECTED_USER".
     */
    private void showProfileScreen(UserData userData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Data", userData);
        bundle.putInt("PROTECTED_USER", 1);
        ((HomeFragmentActivity) getActivity()).showFriendProfileScreen(userData.getUid(), bundle);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already happens on every text change
        // below.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        messageAdapter.filter(newText);
        return false;
    }
}
