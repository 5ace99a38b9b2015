/*
 * Shows chat messages newest first by reading the list back to front. A message whose sender uid
 * matches the current user (ignoring case) gets the "to" layout, and any other message gets the
 * "from" layout. The list is kept by reference, so the caller adds to it and then calls
 * refreshData.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.ChatData;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    Context context;
    ArrayList<ChatData> chats;

    public MessageAdapter(Context context, ArrayList<ChatData> chats)
    {
        this.context=context;
        this.chats=chats;
    }
    @Override
    public int getItemViewType(int position) {
        int index=0;
        // Reversed lookup: with 5 messages, position 0 reads chats[4], the last one in the list.
        if(chats.get(chats.size()-1-position).getSenderUid().equalsIgnoreCase(RominApplication.getInstance().getCurrentUser().getUid()))
            index=1;
        return index;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if(viewType==1)
        view= LayoutInflater.from(context).inflate(R.layout.chatmessage_to_item,parent,false);
        else
            view= LayoutInflater.from(context).inflate(R.layout.chatmessage_from_item,parent,false);

        ViewHolder holder=new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Must use the same reversal as getItemViewType, or a message could be bound into the
        // other sender's layout.
        position = chats.size()-1-position;
        holder.messageTv.setText(chats.get(position).getMessage());

    }

    @Override
    public int getItemCount() {
        return chats.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView messageTv;

        public ViewHolder(View itemView) {
            super(itemView);

            messageTv=(TextView) itemView.findViewById(R.id.message_tv);
        }
    }

    /**
     * Redraws every row, since the adapter cannot tell which entries of the shared list changed.
     */
    public void refreshData() {
        notifyDataSetChanged();
    }
}
