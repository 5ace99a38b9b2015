/*
 * Pages a ViewPager through a list of photo URLs. Each entry gets one centre-cropped image view,
 * loaded through the application's Glide helper with the no-profile image as placeholder.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;

import java.util.ArrayList;

/**
 * One page per photo URL. The list is shared with the caller, which keeps adding to it.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> images;

    public ImagePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        // Read live from the shared list, so notifyDataSetChanged is needed after it grows.
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt on notifyDataSetChanged, since the list may have changed.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder also stays when a URL fails to load.
        RominApplication.getInstance().loadImage(context, images.get(position), R.drawable.img_noprofile, imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view instantiateItem returned; isViewFromObject matches the two by
        // identity.
        container.removeView((View) object);
    }
}
