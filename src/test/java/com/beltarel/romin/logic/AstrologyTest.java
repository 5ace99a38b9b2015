/*
 * Checks that Astrology, built from an application Context, derives star signs from month-first
 * birthdates and scores a pair of birthdates.
 */
package com.beltarel.romin.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AstrologyTest {
    @Test
    public void starSignAndMatchComeFromTheBirthdates() {
        Context context = RuntimeEnvironment.getApplication();
        Astrology astrology = Astrology.getInstance(context);
        // The month comes first, so 12/25 is read as 25 December.
        assertEquals("Capricorn", astrology.getStarSign("12/25/1990"));
        assertEquals("Leo", astrology.getStarSign("08/01/1992"));
        assertEquals(5, astrology.getMatch("04/25/1990", "01/05/1991"));
    }
}
