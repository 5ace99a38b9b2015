/*
 * Maps "month/day" birth dates to one of twelve sign indices, then uses those indices to name the
 * sign from string resources and to look up a compatibility score in a fixed 12 by 12 table. The
 * score selects a string resource named match_ plus the score, which is formatted with the other
 * person's name. getInstance must store the context before the constructor runs, because the
 * constructor reads that static context to load the sign names.
 */
package com.beltarel.romin.logic;

import android.content.Context;

import com.beltarel.romin.R;

public class Astrology {
    private static Astrology ourInstance = null;
    private static Context thisContext = null;
    /**
     * Rows are indexed by the first partner's sign and columns by the second. The table is not
     * symmetric (row 0 column 1 is 2, row 1 column 0 is 4), so argument order in getMatch changes
     * the score. Every entry lies between 1 and 5.
     */
    private int[][] matches = new int[12][12];
    /**
     * Sign names in the same index order that getIndexFromBirthdate returns.
     */
    private String[] stars = new String[12];

    public static Astrology getInstance(Context context) {
        // The application context, so the static field keeps no activity alive.
        thisContext = context.getApplicationContext();
        // A new instance is built on every call rather than reusing ourInstance, so the sign names
        // are reloaded each time.
        ourInstance = new Astrology();
        return ourInstance;
    }

    private Astrology() {
        matches[0] = new int[]{4, 2, 3, 2, 5, 4, 3, 3, 5, 4, 3, 2};
        matches[1] = new int[]{4, 5, 1, 3, 2, 5, 1, 3, 2, 4, 2, 3};
        matches[2] = new int[]{3, 1, 4, 2, 3, 2, 5, 3, 4, 2, 4, 2};
        matches[3] = new int[]{2, 3, 4, 4, 4, 3, 2, 4, 2, 3, 1, 5};
        matches[4] = new int[]{5, 1, 3, 2, 4, 1, 3, 2, 4, 4, 4, 1};
        matches[5] = new int[]{2, 5, 1, 3, 1, 4, 1, 3, 2, 5, 2, 3};
        matches[6] = new int[]{3, 1, 5, 4, 3, 2, 4, 4, 3, 2, 5, 1};
        matches[7] = new int[]{2, 4, 1, 4, 4, 3, 1, 5, 2, 3, 2, 4};
        matches[8] = new int[]{5, 1, 3, 3, 5, 2, 3, 2, 4, 2, 3, 4};
        matches[9] = new int[]{2, 4, 2, 3, 2, 5, 4, 3, 2, 5, 4, 3};
        matches[10] = new int[]{3, 2, 5, 4, 3, 2, 4, 2, 3, 2, 4, 1};
        matches[11] = new int[]{2, 3, 4, 4, 2, 3, 1, 5, 2, 3, 1, 4};

        stars[0] = thisContext.getString(R.string.capricorn);
        stars[1] = thisContext.getString(R.string.aquarius);
        stars[2] = thisContext.getString(R.string.pisces);
        stars[3] = thisContext.getString(R.string.aries);
        stars[4] = thisContext.getString(R.string.taurus);
        stars[5] = thisContext.getString(R.string.gemini);
        stars[6] = thisContext.getString(R.string.cancer);
        stars[7] = thisContext.getString(R.string.leo);
        stars[8] = thisContext.getString(R.string.virgo);
        stars[9] = thisContext.getString(R.string.libra);
        stars[10] = thisContext.getString(R.string.scorpio);
        stars[11] = thisContext.getString(R.string.sagittarius);

    }

    /**
     * Trace: if getMatch returns 4, the resource "match_4" is looked up and its format string is
     * filled with the name.
     */
    public String getMatchDescription(String otherPersonName, String firstPartnerDate, String secondPartnerDate) {
        int numberOfMatches = getMatch(firstPartnerDate, secondPartnerDate);
        return getStringResourceByName(otherPersonName, "match_" + numberOfMatches);
    }

    public String getMatchDescription(String otherPersonName, int numberOfMatches) {
        return getStringResourceByName(otherPersonName, "match_" + numberOfMatches);
    }

    private String getStringResourceByName(String otherPersonName, String resourceName) {
        String packageName = thisContext.getPackageName();
        // getIdentifier returns 0 when no string has that name, and getString(0) then throws
        // Resources.NotFoundException; the format string is expected to take the name as its one
        // argument.
        int resId = thisContext.getResources().getIdentifier(resourceName, "string", packageName);
        String formatString = thisContext.getString(resId);
        return String.format(formatString, otherPersonName);
    }

    public int getMatch(String firstPartnerDate, String secondPartnerDate) {
        int firstPartnerStarSign = getIndexFromBirthdate(firstPartnerDate);
        int secondPartnerStarSign = getIndexFromBirthdate(secondPartnerDate);
        // Argument order matters here because the table is asymmetric.
        return matches[firstPartnerStarSign][secondPartnerStarSign];
    }

    public String getStarSign(String birthDate) {
        int starSign = getIndexFromBirthdate(birthDate);
        return stars[starSign];
    }

    /**
     * Expects "month/day"; anything after a second slash, such as a year, is ignored. A missing
     * slash throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    private int getIndexFromBirthdate(String birthdate) {
        int month = Integer.parseInt(birthdate.split("/")[0]);
        int day = Integer.parseInt(birthdate.split("/")[1]);

        int i;
        // Branches are tested in order and the first match wins, so December 22 and 23 give 0 even
        // though the index 11 branch also covers them. Example: "3/25" fails the first three tests
        // and matches month 3 with day of at least 21, giving 3.
        if ((month == 12 && day >= 22) || (month == 1 && day <= 19)) {
            i = 0;
        } else if ((month == 1 && day >= 20) || (month == 2 && day <= 18)) {
            i = 1;
        } else if ((month == 2 && day >= 19) || (month == 3 && day <= 20)) {
            i = 2;
        } else if ((month == 3 && day >= 21) || (month == 4 && day <= 19)) {
            i = 3;
        } else if ((month == 4 && day >= 20) || (month == 5 && day <= 20)) {
            i = 4;
        } else if ((month == 5 && day >= 21) || (month == 6 && day <= 20)) {
            i = 5;
        } else if ((month == 6 && day >= 21) || (month == 7 && day <= 22)) {
            i = 6;
        } else if ((month == 7 && day >= 23) || (month == 8 && day <= 22)) {
            i = 7;
        } else if ((month == 8 && day >= 23) || (month == 9 && day <= 22)) {
            i = 8;
        } else if ((month == 9 && day >= 23) || (month == 10 && day <= 22)) {
            i = 9;
        } else if ((month == 10 && day >= 23) || (month == 11 && day <= 21)) {
            i = 10;
        } else if ((month == 11 && day >= 22) || (month == 12 && day <= 23)) {
            i = 11;
        } else {
            i = 0;
        }
        return i;
    }
}
