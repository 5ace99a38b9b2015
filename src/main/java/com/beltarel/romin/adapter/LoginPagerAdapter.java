/*
 * Pages the login screen. Each guide text gets its own page, and the last page is inflated from
 * the login layout and handed to the activity to wire its buttons.
 */
package com.beltarel.romin.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarel.romin.LoginActivity;
import com.beltarel.romin.R;

/**
 * The login screen's pages: three guide pages, then the sign-in page (index 3).
 */
public class LoginPagerAdapter extends PagerAdapter {
    private static final String[] GUIDES = {
            "Discover people near you",
            "Like someone, or double like to stand out",
            "Match and start chatting"};
    private LoginActivity activity;

    public LoginPagerAdapter(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // One page per guide text plus the sign-in page. Adding a guide moves the sign-in page to
        // the new last index.
        return GUIDES.length + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        if (position == GUIDES.length) {
            view = inflater.inflate(R.layout.login_page, container, false);
            // The sign-in buttons are wired up each time this page is created.
            activity.initializeFacebook(view);
        } else {
            // The guide layout's root must be a TextView, since it is cast to one just below.
            view = inflater.inflate(R.layout.guide_page, container, false);
            ((TextView) view).setText(GUIDES[position]);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added for this page.
        container.removeView((View) object);
    }
}
