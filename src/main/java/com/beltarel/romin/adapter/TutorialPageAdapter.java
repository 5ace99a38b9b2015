/*
 * Pages the first-run tutorial, with one inflated text page for each entry in PAGES.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarel.romin.R;

/**
 * The five first-run tutorial pages; the get-started button lives in the screen around the pager.
 */
public class TutorialPageAdapter extends PagerAdapter {
    private static final String[] PAGES = {
            "Swipe through the people around you",
            "Tap the heart to like someone",
            "Send a double like to show extra interest",
            "Chat with the people you match",
            "Choose who you see in Settings"};
    private Context context;

    public TutorialPageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The page count follows PAGES, so adding a string adds a page.
        return PAGES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The guide layout's root must be a TextView for this cast. A page's view is built fresh
        // each time the pager asks for it and is removed again in destroyItem.
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.guide_page, container, false);
        view.setText(PAGES[position]);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
