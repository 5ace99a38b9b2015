/*
 * A recycler adapter that reports four items and fills each one with profile name rows built from
 * a fixed array of names. On each bind, the names are split into two groups. The paired group is
 * inflated two per row into the holder's first layout, and the single group one per row into the
 * second. Both layouts are emptied first, so that a rebind does not add rows on top of the old
 * ones. All four items therefore show the same names.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltarel.romin.R;
import com.beltarel.romin.widget.MyTextView;

import java.util.ArrayList;

public class RoamingAdapter extends RecyclerView.Adapter<RoamingAdapter.ViewHolder> {

    /**
     * The names every item shows; the rows built in onBindViewHolder come only from this array.
     */
    private String[] Profiles1 = {"Mittie", "ora", "Hallie"};

    private String[] Profiles2 = {"Mable", "Olive", "Lizzie", "Winifred", "Olivia", "Stella", "Lelia Huff"};

    Context context;

    public RoamingAdapter(Context context) {

        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One item layout per holder; its two linear layouts are filled later in onBindViewHolder.
        View view = LayoutInflater.from(context).inflate(R.layout.roaming_items, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled holder still holds the rows of its last position.
        holder.linearLayout1.removeAllViews();
        holder.linearLayout2.removeAllViews();
        // Every third profile goes to the single-item list, the rest are shown in pairs
        ArrayList<String> Profiles_no1 = new ArrayList<String>();
        ArrayList<String> Profiles_no2 = new ArrayList<String>();
        // With the three names here, index 2 (Hallie) goes to the single list and Mittie and ora
        // to the paired list.
        for (int i = 0; i < Profiles1.length; i++) {
            if ((i + 1) % 3 == 0) {
                Profiles_no1.add(Profiles1[i]);
            } else {
                Profiles_no2.add(Profiles1[i]);
            }
        }

        //first row
        int rows = (Profiles_no2.size() / 2) + (Profiles_no2.size() % 2 > 0 ? 1 : 0);
        // Runs across all rows and goes up by two per row, once for the left name and once for the
        // right.
        int index = 0;
        // rows is the paired count halved and rounded up: two paired names give 2 / 2 + 0 = 1 row.
        for (int i = 0; i < rows; i++) {
            // Inflated without a parent, so the row's layout params are only resolved when it is
            // added below.
            View profileLayout = LayoutInflater.from(context).inflate(R.layout.like_member_layout_item2, null, false);
            View leftItemView = profileLayout.findViewById(R.id.left_item);
            View rightItemView = profileLayout.findViewById(R.id.right_item);

            ImageView view = (ImageView) leftItemView.findViewById(R.id.profile_iv);

            ImageView view1 = (ImageView) rightItemView.findViewById(R.id.profile_iv);

            TextView name = (TextView) leftItemView.findViewById(R.id.name_tv);
            // Concatenating with an empty string turns the name into the string that setText
            // receives.
            name.setText("" + Profiles_no2.get(index));

            index++;

            name = (TextView) rightItemView.findViewById(R.id.name_tv);
            name.setText("" + Profiles_no2.get(index));

            index++;

            // Appended to the holder's first layout, after the rows added above.
            holder.linearLayout1.addView(profileLayout);
        }

        //second row
        for (int i = 0; i < Profiles_no1.size(); i++) {
            // Each single name gets its own one-item row in the holder's second layout.
            View profileLayout = LayoutInflater.from(context).inflate(R.layout.like_member_layout_item1, null, false);

            ImageView view = (ImageView) profileLayout.findViewById(R.id.profile_iv);

            TextView name = (TextView) profileLayout.findViewById(R.id.name_tv);
            name.setText("" + Profiles_no1.get(i));

            holder.linearLayout2.addView(profileLayout);
        }

    }

    @Override
    public int getItemCount() {
        // A fixed count of four, so the same name rows are built four times.
        return 4;
    }

    /**
     * Holds the two containers that onBindViewHolder clears and refills.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView profile;
        private MyTextView distance;

        private LinearLayout linearLayout1, linearLayout2;

        public ViewHolder(View itemView) {
            super(itemView);
            linearLayout1 = (LinearLayout) itemView.findViewById(R.id.linear_layout_item1);
            linearLayout2 = (LinearLayout) itemView.findViewById(R.id.linear_layout_item2);

            profile = (ImageView) itemView.findViewById(R.id.profile_iv);
            distance = (MyTextView) itemView.findViewById(R.id.distance_tv);
        }
    }
}
