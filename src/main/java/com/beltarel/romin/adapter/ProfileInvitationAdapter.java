/*
 * Lists friend invitations, one row per entry in the invited-user list passed to the constructor.
 * Each row shows the invitation key and shows either a resend button or a joined label, depending
 * on whether the invitee has a uid yet. A resend click sends the invitation again through the mail
 * or the phone helper of the invite screen, chosen by the entry's type. When that helper reports
 * completion, the list is redrawn. The list is held by reference, so changes the caller makes show
 * up on the next redraw.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.beltarel.romin.FriendInviteActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.model.InvitedUser;
import com.beltarel.romin.util.OnCompletionListener;
import com.beltarel.romin.widget.MyButton;
import com.beltarel.romin.widget.MyTextView;

import java.util.ArrayList;

public class ProfileInvitationAdapter extends BaseAdapter {

    Context context;
    /**
     * The caller's list itself, not a copy, so its size sets the row count.
     */
    ArrayList<InvitedUser> invitename;

    public ProfileInvitationAdapter(Context context, ArrayList<InvitedUser> invitenamelist) {

        this.context = context;

        invitename = invitenamelist;

    }

    @Override
    public int getCount() {
        return invitename.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on each call and attaches it to the parent only when the list view
        // places it.
        View view1 = LayoutInflater.from(context).inflate(R.layout.friend_invitation_items, viewGroup, false);
        MyTextView invitationTextTv = (MyTextView) view1.findViewById(R.id.invitation_text_tv);
        MyButton resendbtn = (MyButton) view1.findViewById(R.id.resend_btn);
        MyTextView joined = (MyTextView) view1.findViewById(R.id.joined_tv);

        invitationTextTv.setText(invitename.get(i).getInvitationKey());

        // An empty uid means the invitee has not joined yet, so only then is resending offered;
        // any other uid shows the joined label.
        if (invitename.get(i).getUid().isEmpty()) {
            resendbtn.setVisibility(View.VISIBLE);
            joined.setVisibility(View.GONE);
        } else {
            resendbtn.setVisibility(View.GONE);
            joined.setVisibility(View.VISIBLE);
        }

        resendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 0 resends by mail; every other type value resends by phone.
                if (invitename.get(i).getType() == 0) {
                    FriendInviteActivity.sendMailInvitation(context, invitename.get(i).getInvitationKey(),new OnCompletionListener() {
                        @Override
                        public void onComplete(boolean isSuccess) {
                            // The list is refreshed whether or not the send succeeded, since
                            // isSuccess is not checked.
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    FriendInviteActivity.sendPhoneInvitation(context, invitename.get(i).getInvitationKey(), new OnCompletionListener() {
                        @Override
                        public void onComplete(boolean isSuccess) {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        return view1;
    }
}
