/*
 * Checks that the login screen opens its four-page guide on the last page, which holds the sign-in
 * buttons, and that going back one page shows the next button again.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

public class LoginActivityTest extends RominTestBase {
    @Test
    public void launchShowsTheFourPageGuideEndingOnTheSignInPage() {
        LoginActivity activity = loginPage();
        ViewPager pager = activity.findViewById(R.id.guide_vp);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four pages; the next button is hidden there.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.next_btn).getVisibility());
        assertNotNull(activity.findViewById(R.id.facebook_login_rear_btn));
        activity.findViewById(R.id.prev_btn).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next_btn).getVisibility());
    }
}
