/*
 * Shows the list of people the user has invited and keeps each invitee's uid up to date. On each
 * resume the cached invitation map is read again, and entries that already carry a uid are listed
 * at once. For entries without a uid, a single Firebase Realtime Database read under
 * EXISTING_USERS checks whether the invited address has registered; any uid found is written back
 * to the cache. Those entries appear only when their reply arrives, so list order follows map
 * iteration and reply timing. A resume counter makes callbacks from an earlier resume do nothing.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.adapter.ProfileInvitationAdapter;
import com.beltarel.romin.model.InvitedUser;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.widget.MyButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileSettingInvitationFragment extends Fragment {

    private MyButton sendinvitationbtn;

    private Activity mActivity;

    private View view;

    private ListView invitelist;

    /**
     * Backing list shared with the adapter; it is changed in place and followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    ArrayList<InvitedUser> invitenames;
    private ProfileInvitationAdapter invitationAdapter;

    private LinearLayout invitedListLayout;

    /** Counts the resumes, so replies to an earlier resume's lookups are dropped. */
    private int resumes;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.profile_setting_invitation, container, false);
        invitedListLayout = (LinearLayout) view.findViewById(R.id.invited_list_layout);
        sendinvitationbtn = (MyButton) view.findViewById(R.id.send_invitation_btn);
        invitelist = (ListView) view.findViewById(R.id.list_invite);
        // onAttach has already set mActivity by this point; this assigns the same host again.
        mActivity = getActivity();
        invitenames=new ArrayList<InvitedUser>();
        invitationAdapter = new ProfileInvitationAdapter(mActivity, invitenames);
        invitelist.setAdapter(invitationAdapter);
        // The host must be a HomeFragmentActivity, because both click handlers cast to it.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) mActivity).popBack();
            }
        });
        sendinvitationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((HomeFragmentActivity) mActivity).showInvitationDialog();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        invitenames.clear();
        final HashMap<String, InvitedUser> invitedUsers = new HashMap<>();
        // The cache holds a map keyed by invitation key; a null or empty result leaves the local
        // map empty, so nothing is listed and the list layout stays hidden.
        HashMap<String, InvitedUser> temp = (HashMap<String, InvitedUser>) DataCache.readFile(mActivity, "INVITED_USERS");

        if (temp != null && temp.size() > 0) {
            // The entries are copied into a local map so lookup callbacks can update a uid and
            // write the whole map back.
            invitedUsers.putAll(temp);
        }

        // The list is emptied and hidden before any entry is added, so the layout only becomes
        // visible once at least one invitee is shown.
        invitenames.clear();
        invitedListLayout.setVisibility(View.GONE);
        invitationAdapter.notifyDataSetChanged();
        // Token for this resume: if onResume runs twice, the first pass captures 1 and the second
        // 2, and late replies from the first pass see 1 != 2 and return.
        final int resume = ++resumes;
        for(final InvitedUser user : invitedUsers.values()) {
            // An empty uid marks an invitee not yet known to have registered.
            if (user.getUid().isEmpty()) {
                // Look up whether the invited e-mail has since registered
                String invitationKey = user.getInvitationKey().replaceAll("@", ",").replaceAll("\\.", ",");
                DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                        .child("EXISTING_USERS").child(invitationKey);
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (resume != resumes) {
                            return;
                        }
                        // A non-null value is the registered uid; it is stored on the entry and
                        // the whole map is rewritten, so the next resume lists this user without a
                        // lookup.
                        if (dataSnapshot.getValue() != null) {
                            String uid = dataSnapshot.getValue(String.class);
                            user.setUid(uid);
                            invitedUsers.put(user.getInvitationKey(), user);
                            DataCache.writeFile(mActivity, "INVITED_USERS", invitedUsers);
                        }
                        // The invitee is listed whether or not a uid was found.
                        invitenames.add(user);
                        // The list has just grown, so this check always chooses VISIBLE here.
                        if (invitenames.size() > 0)
                            invitedListLayout.setVisibility(View.VISIBLE);
                        else
                            invitedListLayout.setVisibility(View.GONE);

                        invitationAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        System.out.println("Database error");
                        // Listed without a uid, as when the lookup finds none.
                        if (resume == resumes) {
                            invitenames.add(user);
                            invitedListLayout.setVisibility(View.VISIBLE);
                            invitationAdapter.notifyDataSetChanged();
                        }
                    }
                };
                // A single-value listener fires once and is then removed, so each resume issues
                // exactly one read per entry without a uid.
                mPostReference.addListenerForSingleValueEvent(postListener);
            } else {
                // Entries that already have a uid are added synchronously during onResume.
                invitenames.add(user);

                if (invitenames.size() > 0)
                    invitedListLayout.setVisibility(View.VISIBLE);
                else
                    invitedListLayout.setVisibility(View.GONE);

                invitationAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Runs before onCreateView, so mActivity is set before the adapter and click handlers use it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
}
