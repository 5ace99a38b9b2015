/*
 * Shows profiles grouped under string keys from a LinkedHashMap, with one RecyclerView row per
 * group. Each row is headed by a distance label when index is 1, or by an icon chosen from the key
 * otherwise. Its profiles are built into pair rows in one container and single rows in another.
 * Tapping a photo or a name calls viewScreen, which opens the friend profile screen in distance
 * mode or the astrology screen otherwise, through the HomeFragmentActivity that the context must
 * be. setValues swaps in new groups and a new mode, then redraws every row.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AstrologyRoamingAdapter extends RecyclerView.Adapter<AstrologyRoamingAdapter.ViewHolder> {
    Context context;
    /**
     * Filled from the map's values in the map's iteration order, so entry n lines up with keys
     * entry n; onBindViewHolder relies on that pairing.
     */
    private ArrayList<ArrayList<UserData>> usersListList;
    /**
     * Mode switch: 1 shows distance labels and opens profile screens, and any other value shows
     * astrology icons and opens the astrology screen.
     */
    private int index;
    private ArrayList<String> keys;

    public AstrologyRoamingAdapter(Context context, LinkedHashMap<String, ArrayList<UserData>> usersListList, int index) {
        this.context=context;
        this.index=index;
        this.usersListList=new ArrayList<>();
        // The lists are filled from the map here, so a later change to the map is not seen until
        // setValues is called.
        this.usersListList.addAll(usersListList.values());
        keys=new ArrayList<>();
        keys.addAll(usersListList.keySet());
    }

    /**
     * Replaces the mode and all groups in place. The mode applies to every row, so the whole list
     * is redrawn rather than single items.
     */
    public void setValues(int index, LinkedHashMap<String, ArrayList<UserData>> usersListList)
    {
        this.index=index;
        this.usersListList.clear();
        this.usersListList.addAll(usersListList.values());
        keys=new ArrayList<>();
        keys.addAll(usersListList.keySet());
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.roaming_astrology_items,parent,false);
        ViewHolder holder=new ViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // Counts groups, not profiles: a map with 3 keys gives 3 rows, however many profiles each
        // holds.
        return usersListList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ArrayList<UserData> profiles=usersListList.get(position);

        View view=null;
        // Holders are recycled, so the profile views added on an earlier bind must be removed or
        // they would pile up under the new group.
        holder.linearLayout1.removeAllViews();
        holder.linearLayout2.removeAllViews();
        if(index==1)
        {
            holder.distanceTv.setVisibility(View.VISIBLE);
            // Keys "1" to "5" map to 0.5, 1, 2, 5 and 10 km, and any other key falls through to ">
            // 10km"; the match ignores case.
            if(keys.get(position).equalsIgnoreCase("1")) {
                holder.distanceTv.setText("0.5 km");
            }
            else if(keys.get(position).equalsIgnoreCase("2"))
            {
                holder.distanceTv.setText("1 km");
            }
            else if(keys.get(position).equalsIgnoreCase("3"))
            {
                holder.distanceTv.setText("2 km");
            }
            else if(keys.get(position).equalsIgnoreCase("4"))
            {
                holder.distanceTv.setText("5 km");
            }
            else if(keys.get(position).equalsIgnoreCase("5"))
            {
                holder.distanceTv.setText("10 km");
            }
            else {
                holder.distanceTv.setText("> 10km");
            }
            holder.separatorIv.setVisibility(View.GONE);
        }
        else{
            holder.distanceTv.setVisibility(View.GONE);
            holder.separatorIv.setVisibility(View.VISIBLE);
            // A key outside "1" to "5" sets no image here, so the icon view keeps whatever it
            // showed before.
            if(keys.get(position).equalsIgnoreCase("1")) {
                holder.separatorIv.setImageResource(R.drawable.icon_astrology_01_big);
            }
            else if(keys.get(position).equalsIgnoreCase("2"))
            {
                holder.separatorIv.setImageResource(R.drawable.icon_astrology_02_big);
            }
            else if(keys.get(position).equalsIgnoreCase("3"))
            {
                holder.separatorIv.setImageResource(R.drawable.icon_astrology_03_big);
            }
            else if(keys.get(position).equalsIgnoreCase("4"))
            {
                holder.separatorIv.setImageResource(R.drawable.icon_astrology_04_big);
            }
            else if(keys.get(position).equalsIgnoreCase("5"))
            {
                holder.separatorIv.setImageResource(R.drawable.icon_astrology_05_big);
            }
        }
        // Every third profile gets a single-item row, the rest are shown in pairs
        final ArrayList<UserData> Profiles_no1=new ArrayList<>();
        final ArrayList<UserData> Profiles_no2=new ArrayList<>();
        // Worked split for 7 profiles: indices 2 and 5 satisfy (i+1)%3==0 and become singles,
        // while indices 0, 1, 3, 4 and 6 go to the pair list.
        for(int i=0;i<profiles.size();i++)
        {
            if((i+1)%3==0)
                Profiles_no1.add(profiles.get(i));
            else
                Profiles_no2.add(profiles.get(i));
        }
        if(Profiles_no2.size()>0)
        {
            int leftCount=0;
            // Rounds the pair row count up: 5 paired profiles give 5/2+1 = 3 rows, and the last
            // row has no right item.
            int m=Profiles_no2.size()%2;
            if(m>0)
                leftCount=Profiles_no2.size()/2+1;
            else
                leftCount=Profiles_no2.size()/2;
            // Walks Profiles_no2 across all rows, advancing by one for the left item and once more
            // when a right item exists.
            int itemIndex=0;
            for(int i=0;i<leftCount;i++)
            {
                view= LayoutInflater.from(context).inflate(R.layout.like_member_layout_item2,null,false);
                View leftItem=view.findViewById(R.id.left_item);
                final ImageView profile_iv1=(ImageView)leftItem.findViewById(R.id.profile_iv);
                RominApplication.getInstance().loadImage(context,Profiles_no2.get(itemIndex).getProfileURL(),R.drawable.img_noprofile,profile_iv1);
                ((TextView)leftItem.findViewById(R.id.name_tv)).setText(""+Profiles_no2.get(itemIndex).getUsername());

                // itemIndex keeps changing, so the click listeners capture this per-row copy
                // instead.
                final int leftIndex=itemIndex;

                profile_iv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // indexOf maps the profile back to its place in the whole group list,
                        // which is the list and position that viewScreen reads from.
                        viewScreen(profiles,profiles.indexOf(Profiles_no2.get(leftIndex)));
                    }
                });
                leftItem.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(profiles,profiles.indexOf(Profiles_no2.get(leftIndex)));
                    }
                });

                itemIndex++;
                View rightItem=view.findViewById(R.id.right_item);
                // Fails only on the last row of an odd pair count, where the right slot is hidden.
                if(itemIndex<Profiles_no2.size())
                {
                    final ImageView profile_iv2=(ImageView)rightItem.findViewById(R.id.profile_iv);
                    RominApplication.getInstance().loadImage(context,Profiles_no2.get(itemIndex).getProfileURL(),R.drawable.img_noprofile,profile_iv2);
                    ((TextView)rightItem.findViewById(R.id.name_tv)).setText(""+Profiles_no2.get(itemIndex).getUsername());
                    rightItem.setVisibility(View.VISIBLE);

                    final int rightIndex=itemIndex;
                    profile_iv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewScreen(profiles,profiles.indexOf(Profiles_no2.get(rightIndex)));
                        }
                    });
                    rightItem.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewScreen(profiles,profiles.indexOf(Profiles_no2.get(rightIndex)));
                        }
                    });

                    itemIndex++;
                }
                else
                    rightItem.setVisibility(View.GONE);
                // Pair rows all go into linearLayout1 and single rows into linearLayout2, so the
                // on-screen order follows these containers and not the original profile order.
                holder.linearLayout1.addView(view);
            }
        }
        if(Profiles_no1.size()>0) {
            for (int i = 0; i < Profiles_no1.size(); i++) {
                view = LayoutInflater.from(context).inflate(R.layout.like_member_layout_item1, null, false);
                final ImageView profile_iv1=(ImageView)view.findViewById(R.id.profile_iv);
                RominApplication.getInstance().loadImage(context,Profiles_no1.get(i).getProfileURL(),R.drawable.img_noprofile,profile_iv1);
                ((TextView) view.findViewById(R.id.name_tv)).setText("" + Profiles_no1.get(i).getUsername());


                final int singleIndex=i;
                profile_iv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(profiles, profiles.indexOf(Profiles_no1.get(singleIndex)));
                    }
                });
                view.findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewScreen(profiles, profiles.indexOf(Profiles_no1.get(singleIndex)));
                    }
                });

                holder.linearLayout2.addView(view);
            }
        }

    }
    /**
     * Looks up the four child views once per inflated row, so rebinding a recycled row needs no
     * findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout linearLayout1;
        private LinearLayout linearLayout2;
        private ImageView separatorIv;
        private TextView distanceTv;

        public ViewHolder(View itemView) {
            super(itemView);
            separatorIv=(ImageView)itemView.findViewById(R.id.astrology_iv);
            distanceTv=(TextView)itemView.findViewById(R.id.distance_tv);
            linearLayout1=(LinearLayout)itemView.findViewById(R.id.linear_layout_item1);
            linearLayout2=(LinearLayout)itemView.findViewById(R.id.linear_layout_item2);
        }
    }

    /**
     * Casts context to HomeFragmentActivity, so the adapter must be built with that activity or
     * any tap throws ClassCastException. position indexes userList, the full group list.
     */
    private void viewScreen(ArrayList<UserData> userList, int position)
    {
        Bundle bundle=new Bundle();
        // Distance mode passes the whole UserData as a Serializable under "Data" together with its
        // uid, while the other mode passes only the uid.
        if(index==1) {
            bundle.putSerializable("Data", userList.get(position));
            ( (HomeFragmentActivity)context ).showFriendProfileScreen(userList.get(position).getUid(),bundle);
        }
        else {
            bundle.putString("CURRENT_UID_ASTROLOGY", userList.get(position).getUid());
            ( (HomeFragmentActivity)context ).showAstrologyScreen(bundle);
        }
    }
}
