/*
 * Shows nine profile-photo slots, filling the first slots with the bitmaps from the list the
 * caller passes in. Slot 0 uses the main-photo layout and the other slots the plain one. A slot
 * that holds a bitmap shows a close button. Tapping it removes that bitmap from the shared list
 * and redraws, so later photos move up one slot. Removal is refused while one image or fewer
 * remains.
 */
package com.beltarel.romin.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.beltarel.romin.R;

import java.util.ArrayList;

public class ProfileSettingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    /**
     * The caller's list; the close button removes entries from it directly, so the caller sees the
     * removal too.
     */
    private ArrayList<Bitmap> images;

    public ProfileSettingAdapter(Activity context, ArrayList<Bitmap> images) {

        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.images = images;

    }

    @Override
    public int getCount() {
        // Always nine slots, whether the list holds fewer bitmaps or none.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        ImageView galleryView;
        ImageView closeView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView = convertView;
        if (position == 0) {
            rowView = inflater.inflate(R.layout.profile_main_item, null);
        } else {
            rowView = inflater.inflate(R.layout.profile_other_item, null);
        }
        holder.galleryView = (ImageView) rowView.findViewById(R.id.profile_iv);
        holder.closeView = (ImageView) rowView.findViewById(R.id.close_btn);

        if (images != null) {
            // True only when position is below the list size; for example, with three bitmaps,
            // slots 0 to 2 show images and a close button, and slots 3 to 8 stay empty.
            if (images.size() - 1 >= position) {
                holder.galleryView.setImageBitmap(images.get(position));
                holder.closeView.setVisibility(View.VISIBLE);
            } else {
                holder.closeView.setVisibility(View.GONE);
            }
        } else {
            holder.closeView.setVisibility(View.GONE);
        }

        holder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps at least one photo: with a single bitmap left the tap only shows a toast.
                if (images.size() <= 1) {
                    Toast.makeText(context, R.string.atleast_1_image, Toast.LENGTH_SHORT).show();
                } else {
                    // Removing at this index moves every later bitmap down by one, and the redraw
                    // then shows them one slot earlier.
                    images.remove(position);
                    ProfileSettingAdapter.this.notifyDataSetChanged();
                }
            }
        });

        return rowView;
    }

}
