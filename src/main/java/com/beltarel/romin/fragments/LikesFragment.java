/*
 * Shows two groups of profiles: users from the activity's liked-me and double-liked-me maps, drawn
 * with blurred photos, and users from its I-liked and I-double-liked maps, drawn normally; each
 * group is laid out as two-column rows plus single-item rows. onCreateView wires the views and
 * calls loadDataInLayouts. That method copies the activity's maps into fields, sorts the blurred
 * list by the option shown in the header, and hands off to loadData, which rebuilds all four
 * containers. The popup menu re-sorts the blurred list and redraws it. A USER_UPDATED broadcast,
 * listened for only between onResume and onPause, repeats the full load, and tapping a photo or
 * name opens that user's profile through the activity.
 */
package com.beltarel.romin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.widget.MyTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LikesFragment extends Fragment
{
    private View view;
    private LinearLayout blur1Layout, blur2Layout, normallayout1, normallayout2;
    /**
     * Insertion-ordered copy of the liked-me maps; its values are the source of the recent order,
     * because blurProfiles itself gets sorted in place.
     */
    private LinkedHashMap<String,UserData> likedMeUsers;
    /**
     * As a HashMap this gives no defined display order for the I-liked group.
     */
    private HashMap<String, UserData> normalProfiles;
    /**
     * The liked-me users in display order; cleared and refilled or re-sorted before each redraw.
     */
    private ArrayList<UserData> blurProfiles;
    private ImageView image_btn;
    private MyTextView sortOptionTv;
    /**
     * Orders nearest first, by the distance from the current user's position to each user's
     * position; the current user is looked up again on every comparison.
     */
    Comparator<UserData> distanceComparator = new Comparator<UserData>() {
        @Override
        public int compare(UserData t1, UserData t2)
        {
            UserData currentUser = RominApplication.getInstance().getCurrentUser();
            Double distance1 = RominApplication.getInstance().distance(currentUser.getCurrentLat(),currentUser.getCurrentLng(),t1.getCurrentLat(),t1.getCurrentLng());
            Double distance2 = RominApplication.getInstance().distance(currentUser.getCurrentLat(),currentUser.getCurrentLng(),t2.getCurrentLat(),t2.getCurrentLng());
            return distance1.compareTo(distance2);
        }
    };
    /**
     * Ascending by getLastLoginTime, so a user with 100 sorts before one with 200.
     */
    Comparator<UserData> activityComparator = new Comparator<UserData>() {
        @Override
        public int compare(UserData t1, UserData t2) {
            return Long.valueOf(t1.getLastLoginTime()).compareTo(t2.getLastLoginTime());
        }
    };
    /**
     * Case-sensitive String order, so "Zoe" sorts before "adam" because uppercase letters come
     * first.
     */
    Comparator<UserData> alphabeticalComparator = new Comparator<UserData>() {
        @Override
        public int compare(UserData t1, UserData t2) {
            return t1.getUsername().compareTo(t2.getUsername());
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_likes,container,false);
        // Both collections are created here because loadDataInLayouts only clears and refills
        // them.
        blurProfiles = new ArrayList<>();
        normalProfiles = new HashMap<>();
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity)getActivity()).popBack();
            }
        });
        blur2Layout = (LinearLayout)view.findViewById(R.id.blur_2layout_item);
        blur1Layout = (LinearLayout)view.findViewById(R.id.blur_1layout_item);
        normallayout2 = (LinearLayout)view.findViewById(R.id.normal_2layout_item);
        normallayout1 = (LinearLayout)view.findViewById(R.id.normal_1layout_item);
        image_btn = (ImageView)view.findViewById(R.id.sort_iv);
        // Replaces the listener set above on the same button; both call popBack on the activity.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity)getActivity()).popBack();
            }
        });
        view.findViewById(R.id.sorting_option_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup();
            }
        });
        // Must be assigned before loadDataInLayouts, which reads its text to choose the sort.
        sortOptionTv = (MyTextView)view.findViewById(R.id.recent_tv);
        loadDataInLayouts();
        return view;
    }
    private void showPopup() {

        // The menu opens from the sort icon, while the click that opens it is taken on
        // sorting_option_rl.
        PopupMenu popup = new PopupMenu(getActivity(), image_btn);
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The header changes for any item, so a title matching none of the three branches
                // only relabels it here, but a later full load will then sort by distance.
                sortOptionTv.setText(item.getTitle());
                if(item.getTitle().toString().equalsIgnoreCase(getString(R.string.distance)))
                {
                    Collections.sort(blurProfiles, distanceComparator);
                    // loadData redraws both groups, not just the liked-me rows.
                    loadData();
                }
                else if(item.getTitle().toString().equalsIgnoreCase(getString(R.string.recent)))
                {
                    // Refills the list from likedMeUsers to get back its insertion order, because
                    // the other options sort blurProfiles in place.
                    blurProfiles.clear();
                    blurProfiles.addAll(likedMeUsers.values());
                    loadData();
                }
                else if(item.getTitle().toString().equalsIgnoreCase(getString(R.string.activity)))
                {
                    Collections.sort(blurProfiles, activityComparator);
                    loadData();
                }
                return true;
            }
        });

        popup.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("USER_UPDATED");
        // Registered each time the fragment resumes and removed in onPause, so the two must stay
        // paired: unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Created with the fragment, so it exists before the first onResume; each USER_UPDATED
     * broadcast reloads both groups from the activity's current maps.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadDataInLayouts();
        }
    };

    private void loadDataInLayouts()
    {
        blurProfiles.clear();
        // A fresh map on each load, so users no longer in the activity's maps drop out.
        likedMeUsers = new LinkedHashMap<>();
        // Requires the host to be HomeFragmentActivity; the cast throws ClassCastException
        // otherwise.
        likedMeUsers.putAll(((HomeFragmentActivity)getActivity()).othersLikedMeUsersHM);
        // Put after the liked-me map, so a key in both keeps its liked-me position but takes the
        // double-liked value, since re-putting a key does not move it in a LinkedHashMap.
        likedMeUsers.putAll(((HomeFragmentActivity)getActivity()).othersDoubleLikedMeUsersHM);
        blurProfiles.addAll(likedMeUsers.values());
        // Keeps the sort option the header shows.
        if (sortOptionTv.getText().toString().equalsIgnoreCase(getString(R.string.activity))) {
            Collections.sort(blurProfiles, activityComparator);
        } else if (!sortOptionTv.getText().toString().equalsIgnoreCase(getString(R.string.recent))) {
            Collections.sort(blurProfiles, distanceComparator);
        }
        // Draws with whatever normalProfiles held before (empty on the first load); the second
        // call below redraws everything with the refreshed map.
        loadData();
        normalProfiles.clear();
        // Same order of putAll calls as above: a key in both I-liked maps ends up with the
        // double-liked value.
        normalProfiles.putAll(((HomeFragmentActivity)getActivity()).iLikedUsersHM);
        normalProfiles.putAll(((HomeFragmentActivity)getActivity()).iDoubleLikedUsersHM);
        loadData();
    }

    /**
     * Every third entry (list indexes 2, 5, 8 and so on) goes to the single-item container and the
     * rest are paired into two-column rows. Nothing is cleared here; loadData empties the
     * containers first.
     */
    private void loadBlurProfiles()
    {
        if(blurProfiles.size()>0)
        {
            ArrayList<UserData> blur2Profiles = new ArrayList<>();
            ArrayList<UserData> blur1Profiles = new ArrayList<>();
            for(int i=0;i<blurProfiles.size();i++)
            {
                if((i+1)%3==0)
                {
                    blur1Profiles.add(blurProfiles.get(i));
                }
                else
                {
                    blur2Profiles.add(blurProfiles.get(i));
                }
            }

            // Rows needed is the pair list size halved and rounded up: with 7 profiles, indexes 2
            // and 5 are singles, the other 5 give 5/2 = 2 plus 1 for the remainder, so 3 rows
            // holding (0,1), (3,4) and 6 alone.
            int count =0 ;
            count=blur2Profiles.size()/2;
            if(blur2Profiles.size()%2>0)
            {
                count++;
            }
            // j walks blur2Profiles across rows and advances once per filled slot, while i only
            // counts rows.
            int j=0;
            for(int i = 0;i< count;i++)
            {
                View profileLayout = LayoutInflater.from(getActivity()).inflate(R.layout.like_member_layout_item2,null,false);
                View leftItemView = profileLayout.findViewById(R.id.left_item);
                final ImageView leftImageView = (ImageView) leftItemView.findViewById(R.id.profile_iv);
                // Glide decodes the photo at this square size in pixels, and the callback blurs it
                // with fastblur before showing it; a null bitmap leaves the view unchanged.
                float size = getResources().getDimension(R.dimen.size_100dp);
                Glide
                        .with(getActivity())
                        .load(blur2Profiles.get(j).getProfileURL())
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>((int)size,(int)size){

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                if(resource!=null)
                                {
                                    Bitmap blurredBitmap = RominApplication.getInstance().fastblur(resource,0.3f,8);
                                    leftImageView.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                ((TextView)leftItemView.findViewById(R.id.name_tv)).setText(""+ blur2Profiles.get(j).getUsername());
                // Copied into a final local because j keeps changing; the listeners look the user
                // up by this index when clicked.
                final int finalJ = j;
                leftImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(blur2Profiles.get(finalJ));
                    }
                });
                leftItemView.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(blur2Profiles.get(finalJ));
                    }
                });
                j++;
                View rightItemView = profileLayout.findViewById(R.id.right_item);
                // False only on the last row when the pair list has an odd size, and the right
                // slot is then hidden.
                if(j < blur2Profiles.size())
                {
                    final ImageView rightImageView = (ImageView) rightItemView.findViewById(R.id.profile_iv);
                    ((TextView)rightItemView.findViewById(R.id.name_tv)).setText(""+blur2Profiles.get(j).getUsername());
                    Glide
                            .with(getActivity())
                            .load(blur2Profiles.get(j).getProfileURL())
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>((int)size,(int)size){

                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if(resource!=null)
                                    {
                                        Bitmap blurredBitmap = RominApplication.getInstance().fastblur(resource,0.3f,8);
                                        rightImageView.setImageBitmap(blurredBitmap);
                                    }
                                }
                            });
                    final int finalJ1 = j;
                    rightImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewScreen(blur2Profiles.get(finalJ1));
                        }
                    });
                    rightItemView.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewScreen(blur2Profiles.get(finalJ1));
                        }
                    });
                    j++;
                }
                else
                {
                    rightItemView.setVisibility(View.GONE);
                }
                blur2Layout.addView(profileLayout);
            }

            // Single-item rows are appended in list order to blur1Layout, apart from the paired
            // rows in blur2Layout.
            for(int i=0;i<blur1Profiles.size();i++)
            {
                View profileLayout = LayoutInflater.from(getActivity()).inflate(R.layout.like_member_layout_item1,null,false);
                final ImageView profileIv = (ImageView) profileLayout.findViewById(R.id.profile_iv);
                final int index1 = i;
                float size = getResources().getDimension(R.dimen.size_100dp);
                Glide
                        .with(getActivity())
                        .load(blur1Profiles.get(i).getProfileURL())
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>((int)size,(int)size){

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                if(resource!=null)
                                {
                                    Bitmap blurredBitmap = RominApplication.getInstance().fastblur(resource,0.3f,8);
                                    profileIv.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                profileIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(blur1Profiles.get(index1));
                    }
                });
                profileLayout.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(blur1Profiles.get(index1));
                    }
                });
                ((TextView)profileLayout.findViewById(R.id.name_tv)).setText(""+blur1Profiles.get(i).getUsername());
                blur1Layout.addView(profileLayout);
            }
        }

    }
    /**
     * Empties all four containers before rebuilding, so repeated sorts and broadcasts do not stack
     * duplicate rows. loadBlurProfiles draws the liked-me group, and the I-liked group is drawn
     * here with the same every-third split and row count.
     */
    private void loadData()
    {
        blur1Layout.removeAllViews();
        blur2Layout.removeAllViews();
        normallayout1.removeAllViews();
        normallayout2.removeAllViews();
        loadBlurProfiles();
        if(normalProfiles.size()>0)
        {
            ArrayList<UserData> normal2Profiles = new ArrayList<>();
            ArrayList<UserData> normal1Profiles = new ArrayList<>();
            // Copies the HashMap values into an indexable list; their order follows HashMap
            // iteration, not any sort option.
            ArrayList<UserData> normalProfileList = new ArrayList<>(normalProfiles.values());
            for(int i=0;i<normalProfileList.size();i++)
            {
                if((i+1)%3==0)
                {
                    normal1Profiles.add(normalProfileList.get(i));
                }
                else
                {
                    normal2Profiles.add(normalProfileList.get(i));
                }
            }

            int count =0 ;
            count=normal2Profiles.size()/2;
            if(normal2Profiles.size()%2>0)
            {
                count++;
            }
            int j=0;
            for(int i = 0;i< count;i++)
            {
                View profileLayout = LayoutInflater.from(getActivity()).inflate(R.layout.like_member_layout_item2,null,false);
                View leftItemView = profileLayout.findViewById(R.id.left_item);
                View rightItemView = profileLayout.findViewById(R.id.right_item);
                final ImageView leftImageView = (ImageView) leftItemView.findViewById(R.id.profile_iv);
                // Unlike the liked-me group, photos go through loadImage with img_noprofile passed
                // along, and no blur is applied.
                RominApplication.getInstance().loadImage(getActivity(),normal2Profiles.get(j).getProfileURL(),R.drawable.img_noprofile,leftImageView);
                ((TextView)leftItemView.findViewById(R.id.name_tv)).setText(""+ normal2Profiles.get(j).getUsername());
                final int finalJ = j;
                leftImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(normal2Profiles.get(finalJ));
                    }
                });
                leftItemView.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(normal2Profiles.get(finalJ));
                    }
                });
                j++;
                if(j < normal2Profiles.size())
                {
                    ((TextView)rightItemView.findViewById(R.id.name_tv)).setText(""+normal2Profiles.get(j).getUsername());
                    ImageView rightImageView = (ImageView) rightItemView.findViewById(R.id.profile_iv);
                    RominApplication.getInstance().loadImage(getActivity(),normal2Profiles.get(j).getProfileURL(),R.drawable.img_noprofile,rightImageView);
                    final int finalJ1 = j;
                    // The click here is taken on the whole right item rather than on its image,
                    // unlike the left item.
                    rightItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewScreen(normal2Profiles.get(finalJ1));
                        }
                    });
                    rightItemView.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewScreen(normal2Profiles.get(finalJ1));
                        }
                    });
                }
                else
                {
                    rightItemView.setVisibility(View.GONE);
                }
                // Advances whether or not a right user existed; after the hidden last slot, j only
                // passes the end and the loop stops.
                j++;
                normallayout2.addView(profileLayout);
            }
            for(int i=0;i<normal1Profiles.size();i++)
            {
                View profileLayout = LayoutInflater.from(getActivity()).inflate(R.layout.like_member_layout_item1,null,false);
                ImageView profileIv = (ImageView) profileLayout.findViewById(R.id.profile_iv);
                RominApplication.getInstance().loadImage(getActivity(),normal1Profiles.get(i).getProfileURL(),R.drawable.img_noprofile,profileIv);
                ((TextView)profileLayout.findViewById(R.id.name_tv)).setText(""+normal1Profiles.get(i).getUsername());
                final int index1 = i;
                profileIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(normal1Profiles.get(index1));
                    }
                });
                profileLayout.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(normal1Profiles.get(index1));
                    }
                });
                normallayout1.addView(profileLayout);
            }
        }
    }
    /**
     * Puts the whole UserData into the bundle under "Data" as a Serializable and passes it, with
     * getUid, to showFriendProfileScreen on the activity.
     */
    private void viewScreen(UserData data)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Data",data);
        ((HomeFragmentActivity)getActivity()).showFriendProfileScreen(data.getUid(),bundle);
    }
}
