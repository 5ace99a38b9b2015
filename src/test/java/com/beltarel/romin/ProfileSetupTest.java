/*
 * Checks the first-run profile setup. A stored, signed-in user without a finished profile lands on
 * ProfileSettingsFragment, adds a camera photo, and on saving gets a stored profile and the home
 * fragment. openAsNewUser must run first in each test, because it creates the activity that
 * addCameraPhoto and the clicks use; read then checks what reached the database.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.fragments.ProfileSettingsFragment;
import com.beltarel.romin.model.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ProfileSetupTest extends RominTestBase {
    private HomeFragmentActivity activity;

    /** A user just registered by the Facebook sign-in opens the app: the profile setup shows. */
    private void openAsNewUser() {
        UserData fresh = new UserData("u1", "Ann", "Facebook", "ann@example.com", null, "", "", "u1", false,
                UserData.PREMIUMTYPE.NORMAL.ordinal(), "");
        // The record is stored and signed in before the activity is built, so home reads it and
        // shows the setup fragment.
        db().child("users").child("u1").setValue(fresh);
        signIn(fresh);
        activity = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ProfileSettingsFragment);
    }

    private void addCameraPhoto() {
        GridView photos = activity.findViewById(R.id.photos_gv);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        // Here the camera start is taken from getNextStartedActivityForResult and answered with a
        // 40 by 40 bitmap under data.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        idle();
    }

    @Test
    public void firstProfileIsStoredWithItsPhotoAndHomeOpens() {
        openAsNewUser();
        addCameraPhoto();
        activity.findViewById(R.id.birthday_tv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is the fifth month and the stored birthday is
        // 06/05/1995, day before month.
        picker.updateDate(1995, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // female_rb is stored as genderCode 1.
        activity.findViewById(R.id.female_rb).performClick();
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        UserData stored = read("users/u1", UserData.class);
        assertTrue(stored.isProfileAlreadySet());
        assertEquals("06/05/1995", stored.getBirthday());
        assertEquals(1, stored.getGenderCode());
        assertTrue(stored.getProfileURL().endsWith("images/u1_0.png"));
        // The profile URL names images/u1_0.png and is a file URI whose path exists on disk.
        assertTrue(new File(Uri.parse(stored.getProfileURL()).getPath()).isFile());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
    }

    @Test
    public void missingPhotoOrNameIsRefused() {
        openAsNewUser();
        // Saving with no photo is refused with add_one_photo.
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(activity.getString(R.string.add_one_photo), ShadowToast.getTextOfLatestToast());
        addCameraPhoto();
        ((EditText) activity.findViewById(R.id.name_et)).setText(" ");
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertFalse(read("users/u1", UserData.class).isProfileAlreadySet());
    }
}
