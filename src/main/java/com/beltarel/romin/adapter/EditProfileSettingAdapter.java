/*
 * Builds a fixed nine-cell grid of profile-editing placeholders. Position 0 inflates
 * main_editprofile_item, positions 1 to 3 inflate main2_profile_editing and positions 4 to 8
 * inflate profile_other_item. Every cell answers a tap with the same short toast. Views are
 * inflated fresh on each getView call, and the Holder is filled but never attached to the row.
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

public class EditProfileSettingAdapter extends BaseAdapter {
    Context context;
    int imageId[];
    /**
     * Each instance keeps its own inflater, so no finished activity is held past its adapter.
     */
    private LayoutInflater inflater = null;
    public EditProfileSettingAdapter(Activity activity, int[] gallery_image)
    {
        context=activity;
        imageId=gallery_image;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // The grid size is fixed at nine regardless of the length of the array given to the
        // constructor.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are just the position, so there is no model object behind each cell.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row.
        Holder holder=new Holder();
        View rowView;
        if(position==0) {
            rowView = inflater.inflate(R.layout.main_editprofile_item, null);
            // Positions 0 to 3 find their image by profile_image_btn0, while the later cells use
            // profile_iv from a different layout.
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,"You Clicked ",Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(position==1) {
            rowView = inflater.inflate(R.layout.main2_profile_editing, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,"You Clicked ",Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(position==2) {
            rowView = inflater.inflate(R.layout.main2_profile_editing, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,"You Clicked ",Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(position==3) {
            rowView = inflater.inflate(R.layout.main2_profile_editing, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_image_btn0);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,"You Clicked ",Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            // Positions 4 to 8 all take this branch.
            rowView = inflater.inflate(R.layout.profile_other_item, null);
            holder.gallery = (ImageView) rowView.findViewById(R.id.profile_iv);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,"You Clicked ",Toast.LENGTH_SHORT).show();
                }
            });
        }
        return rowView;
    }
    public class Holder
    {
        ImageView gallery;
    }
}
