/*
 * A pager that lays out photo URLs six to a page, on pages inflated from sliding_image_items.
 * instantiateItem loads the slots in order through RominApplication's loader, falling back to
 * img_noprofile. It stops at the first slot past the end of the list and clears only that slot.
 * isViewFromObject and destroyItem cast the page to RelativeLayout, so the layout's root must be
 * one. The page view itself is the key object that the pager hands back.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;

import java.util.ArrayList;

/**
 * Pages through photo URLs, six to a page, starting each page at position * 6.
 */
public class InstagramPhotosAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> images;
    /**
     * Each instance keeps its own inflater, so no finished activity is held past its adapter.
     */
    private LayoutInflater inflater=null;
    public InstagramPhotosAdapter(Context context, ArrayList<String> images)
    {
        this.context=context;
        this.images=images;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // Rounds up to whole pages. For example, 14 images give 2 full pages plus a remainder of
        // 2, so there are 3 pages.
        int count=images.size()/6;
        // With an empty list both parts are 0, so the pager has no pages.
        int reminder=images.size()%6;
        if(reminder>0)
            count=count+1;
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough here.
        return view == ( (RelativeLayout) object );
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int index=0;

        // Inflated with a null parent; the page is attached by container.addView below.
        View view=inflater.inflate(R.layout.sliding_image_items,null);
        ImageView photo1_iv=(ImageView)view.findViewById(R.id.photo_1_iv);
        ImageView photo2_iv=(ImageView)view.findViewById(R.id.photo_2_iv);
        ImageView photo3_iv=(ImageView)view.findViewById(R.id.photo_3_iv);
        ImageView photo4_iv=(ImageView)view.findViewById(R.id.photo_4_iv);
        ImageView photo5_iv=(ImageView)view.findViewById(R.id.photo_5_iv);
        ImageView photo6_iv=(ImageView)view.findViewById(R.id.photo_6_iv);
        // For example, page 2 starts at image 12.
        index=position*6;

        int count=images.size();
        // Each nested check loads a slot only if every earlier one had an image. For 14 images,
        // page 2 loads images 12 and 13 into slots 1 and 2, then clears slot 3 because 14 is not
        // below 14, and leaves slots 4 to 6 as inflated.
        if((index)<count)
        {
            RominApplication.getInstance().loadImage(context,images.get(index),R.drawable.img_noprofile,photo1_iv);
            if((index+1)<count)
            {
                RominApplication.getInstance().loadImage(context,images.get(index+1),R.drawable.img_noprofile,photo2_iv);
                if((index+2)<count)
                {
                    RominApplication.getInstance().loadImage(context,images.get(index+2),R.drawable.img_noprofile,photo3_iv);
                    if((index+3)<count)
                    {
                        RominApplication.getInstance().loadImage(context,images.get(index+3),R.drawable.img_noprofile,photo4_iv);
                        if((index+4)<count)
                        {
                            RominApplication.getInstance().loadImage(context,images.get(index+4),R.drawable.img_noprofile,photo5_iv);
                            if((index+5)<count)
                            {
                                RominApplication.getInstance().loadImage(context,images.get(index+5),R.drawable.img_noprofile,photo6_iv);
                            }
                            else
                            {
                                photo6_iv.setImageBitmap(null);
                            }
                        }
                        else
                        {
                            photo5_iv.setImageBitmap(null);
                        }
                    }
                    else
                    {
                        photo4_iv.setImageBitmap(null);
                    }
                }
                else
                {
                    photo3_iv.setImageBitmap(null);
                }
            }
            else
            {
                photo2_iv.setImageBitmap(null);
            }
        }
        else
        {
            photo1_iv.setImageBitmap(null);
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView in instantiateItem, so pages the pager drops are taken out of the
        // container.
        container.removeView((RelativeLayout) object);
    }
}
