/*
 * Checks phone-number sign-in, reached from the phone button on the login page. openPhoneSignIn
 * builds HomeFragmentActivity from the intent that the login page starts, and that intent must
 * carry Data = 1. code() joins the six code boxes into one string. A valid number gets a code
 * filled into the boxes, and continuing caches a temporary user and moves on to profile setup. A
 * short number or a changed code is refused with a toast and nothing is cached. A granted location
 * request while location is off keeps the phone screen open.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltarel.romin.fragments.PhoneVerificationFragment;
import com.beltarel.romin.fragments.ProfileSettingsFragment;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PhoneSignInTest extends RominTestBase {
    /** Opens the phone sign-in screen from the login page. */
    private HomeFragmentActivity openPhoneSignIn() {
        LoginActivity login = loginPage();
        login.findViewById(R.id.phone_btn).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Data = 1 is what the login page passes for the phone route; the intent is reused
        // unchanged to build the next screen.
        assertEquals(1, intent.getIntExtra("Data", 0));
        HomeFragmentActivity activity = Robolectric.buildActivity(HomeFragmentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns "" when all six boxes are empty and six characters when the code has been filled in.
     */
    private static String code(HomeFragmentActivity activity) {
        String code = "";
        for (int id : new int[]{R.id.codetext1, R.id.codetext2, R.id.codetext3, R.id.codetext4, R.id.codetext5, R.id.codetext6}) {
            code += ((EditText) activity.findViewById(id)).getText();
        }
        return code;
    }

    @Test
    public void newPhoneUserGetsTheSmsCodeAndGoesToProfileSetup() {
        HomeFragmentActivity activity = openPhoneSignIn();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PhoneVerificationFragment);
        activity.findViewById(R.id.country_code_tv).performClick();
        ListView countries = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Searches the country list by its display text for the United Kingdom row.
        int uk = 0;
        while (!countries.getAdapter().getItem(uk).toString().equals("United Kingdom")) {
            uk++;
        }
        countries.performItemClick(null, uk, 0);
        ((EditText) activity.findViewById(R.id.mobile_number_et)).setText("7700900123");
        activity.findViewById(R.id.get_code_btn).performClick();
        idle();
        // After 90 simulated seconds, the resend countdown must still show a value starting with
        // 01:3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(((TextView) activity.findViewById(R.id.count_down_tv)).getText().toString().startsWith("01:3"));
        assertEquals(6, code(activity).length());
        activity.findViewById(R.id.continue_btn).performClick();
        idle();
        UserData cached = (UserData) DataCache.readFile(activity, "TEMPORARY_USER");
        assertEquals("+447700900123", cached.getPhone());
        assertEquals("PhoneNumber", cached.getLoginType());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ProfileSettingsFragment);
    }

    @Test
    public void tooShortNumberAndWrongCodeAreRefused() {
        HomeFragmentActivity activity = openPhoneSignIn();
        EditText number = activity.findViewById(R.id.mobile_number_et);
        // Three digits is too short: a toast appears and no code is filled.
        number.setText("555");
        activity.findViewById(R.id.get_code_btn).performClick();
        idle();
        assertEquals(activity.getString(R.string.enter_valid_phonenumber), ShadowToast.getTextOfLatestToast());
        assertEquals("", code(activity));

        number.setText("5550123");
        activity.findViewById(R.id.get_code_btn).performClick();
        idle();
        EditText last = activity.findViewById(R.id.codetext6);
        // The last digit is replaced by a different one ("1" if it was "0", otherwise "0"), so the
        // code is sure to be wrong.
        last.setText(code(activity).charAt(5) == '0' ? "1" : "0");
        activity.findViewById(R.id.continue_btn).performClick();
        idle();
        assertEquals(activity.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        // A failed check caches no TEMPORARY_USER and leaves the verification screen in place.
        assertNull(DataCache.readFile(activity, "TEMPORARY_USER"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PhoneVerificationFragment);
    }

    @Test
    public void grantingLocationWhileItIsOffKeepsThePhoneScreen() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // SMS permissions are granted beforehand, so the request that grantLastRequest grants is
        // the one the screen makes for location.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        HomeFragmentActivity activity = openPhoneSignIn();
        grantLastRequest(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PhoneVerificationFragment);
    }
}
