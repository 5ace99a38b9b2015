/*
 * A grid adapter that always reports nine cells and builds each cell's view from a fixed layout
 * chosen by position. Position 0 gets the edit-profile item, positions 1 to 3 share a second
 * layout, and every later position gets the plain profile item. Each call to getView inflates a
 * new view rather than reusing convertView. Every cell gets a click listener that shows the same
 * short toast through the stored context. The constructor must run before getView, because it sets
 * the shared inflater.
 */
package com.beltarel.romin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.beltarel.romin.R;

public class MyPagerAdapter extends BaseAdapter {

    Context context;
    int imageId[];
    /**
     * Static, so all instances share one inflater, and each new adapter's constructor replaces the
     * one held before.
     */
    private static LayoutInflater inflater = null;

    public MyPagerAdapter(Activity context, int[] gallery_image) {

        this.context = context;
        imageId = gallery_image;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // The cell count stays at nine whatever the length of the image array passed to the
        // constructor.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as both the item and its id, so neither depends on any data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        ImageView gallery;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        // Each branch below overwrites this with a newly inflated view, so a recycled view passed
        // in is never used.
        View rowView = convertView;
        if (position == 0) {
            // Only position 0 uses the edit-profile item layout.
            rowView = inflater.inflate(R.layout.main_editprofile_item, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "You Clicked ", Toast.LENGTH_SHORT).show();

                }
            });

        } else if (position == 1) {

            // Positions 1, 2 and 3 inflate the same layout and look up the same image id, so they
            // look alike.
            rowView = inflater.inflate(R.layout.main2_profile_editing, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "You Clicked ", Toast.LENGTH_SHORT).show();

                }
            });

        } else if (position == 2) {

            rowView = inflater.inflate(R.layout.main2_profile_editing, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "You Clicked ", Toast.LENGTH_SHORT).show();

                }
            });

        } else if (position == 3) {

            rowView = inflater.inflate(R.layout.main2_profile_editing, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "You Clicked ", Toast.LENGTH_SHORT).show();

                }
            });

        } else {
            // Positions 4 to 8 fall here and use the plain profile item, whose image has a
            // different id.
            rowView = inflater.inflate(R.layout.profile_other_item, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_iv);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "You Clicked ", Toast.LENGTH_SHORT).show();

                }
            });

        }

        // The view is returned without a parent, because it was inflated with a null root.
        return rowView;
    }

}
