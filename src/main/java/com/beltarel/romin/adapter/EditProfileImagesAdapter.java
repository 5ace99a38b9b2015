/*
 * Fills a grid of nine fixed profile-photo slots from a caller-supplied Bitmap list. Slot 0 uses a
 * larger main layout. Slots with a bitmap show a close button that removes that bitmap from the
 * shared list, marks EditProfileFragment.isImagesChanged and redraws, so later photos shift down
 * one slot. The last remaining photo cannot be removed.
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
import com.beltarel.romin.fragments.EditProfileFragment;

import java.util.ArrayList;

public class EditProfileImagesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Bitmap> images;
    private LayoutInflater inflater=null;

    public EditProfileImagesAdapter(Activity activity, ArrayList<Bitmap> images)
    {
        this.context=activity;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.images=images;
    }

    @Override
    public int getCount() {
        // Always nine slots; with 3 images, slots 0 to 2 show photos and slots 3 to 8 stay empty
        // with no close button.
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

    public ArrayList<Bitmap> getImagesList()
    {
        // Returns the same list that the close buttons edit, so the caller sees the removals.
        return images;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call.
        Holder holder=new Holder();
        final View rowView;
          if(position==0)
            rowView = inflater.inflate(R.layout.profile_main_item, null);
          else
              rowView=inflater.inflate(R.layout.profile_other_item,null);
            holder.galleryView=(ImageView) rowView.findViewById(R.id.profile_iv);
            holder.closeView=(ImageView)rowView.findViewById(R.id.close_btn);
        if(position<images.size())
        {
            holder.galleryView.setImageBitmap(images.get(position));
            holder.closeView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.closeView.setVisibility(View.GONE);
        }
        holder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps at least one image: with one left, a toast is shown and nothing is
                // removed.
                if(images.size()>1) {
                    images.remove(position);
                    EditProfileFragment.isImagesChanged = true;
                    notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(context,R.string.atleast_1_image,Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rowView;
    }
    public class Holder
    {
        ImageView galleryView,closeView;
    }
}
