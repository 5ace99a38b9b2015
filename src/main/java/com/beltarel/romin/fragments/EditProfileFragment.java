/*
 * Lets the signed-in user change their profile text fields and photos. onCreateView fills the
 * fields and streams the stored photos into a grid through ProfileSettingsFragment's static
 * helpers, and a photo picked in onActivityResult marks the set as changed. saveAndClose copies
 * the fields into the user object and uploads the photos first only when they changed. It then
 * writes the user to the database and the local cache before popping the screen.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.EditProfileImagesAdapter;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.OnCompletionListener;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

/**
 * Edits the current user's photos and details. Leaving the screen saves it.
 */
public class EditProfileFragment extends Fragment {
    /**
     * Set when a photo is added, and reset when the view is created and after a successful upload;
     * it decides whether saveAndClose uploads.
     */
    public static boolean isImagesChanged = false;
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private static EditProfileFragment instance;
    private View view;
    private Activity activity;
    /**
     * The same object the application holds, so the setters in saveAndClose change it in place.
     */
    private UserData user;
    /**
     * Filled in slot order as photos download; new picks are appended.
     */
    private ArrayList<Bitmap> images;
    private EditProfileImagesAdapter adapter;

    public static EditProfileFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        instance = this;
        activity = getActivity();
        isImagesChanged = false;
        images = new ArrayList<>();
        adapter = new EditProfileImagesAdapter(activity, images);
        ProfileSettingsFragment.setUpPhotos(this, view, adapter);
        // Back and Save share this listener, so leaving by either button saves.
        View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose(true);
            }
        };
        view.findViewById(R.id.back_btn).setOnClickListener(saveListener);
        view.findViewById(R.id.save_btn).setOnClickListener(saveListener);
        // A blocked user reaches this screen before signing in, with no current user to edit.
        user = RominApplication.getInstance().getCurrentUser();
        if (user != null) {
            ((EditText) view.findViewById(R.id.about_me_et)).setText(user.getAboutme());
            ((EditText) view.findViewById(R.id.work_et)).setText(user.getWork());
            ((EditText) view.findViewById(R.id.education_et)).setText(user.getEducation());
            ((EditText) view.findViewById(R.id.religion_et)).setText(user.getReligion());
            ((EditText) view.findViewById(R.id.language_et)).setText(user.getLanguage());
            ((EditText) view.findViewById(R.id.ethnic_et)).setText(user.getEthnic());
            // Photos load one at a time from slot 0, after the text fields are filled.
            ProfileSettingsFragment.loadImages(activity, user.getUid(), 0, images, adapter);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // addPhoto returns true only when a bitmap was actually added.
        if (ProfileSettingsFragment.addPhoto(activity, resultCode == Activity.RESULT_OK, requestCode, data, images, adapter)) {
            isImagesChanged = true;
        }
    }

    /**
     * Saves the details, and the photos when they changed; close pops this screen afterwards.
     */
    public void saveAndClose(final boolean close) {
        if (user == null) {
            if (close) {
                ((HomeFragmentActivity) activity).popBack();
            }
            return;
        }
        user.setAboutme(text(R.id.about_me_et));
        user.setWork(text(R.id.work_et));
        user.setEducation(text(R.id.education_et));
        user.setReligion(text(R.id.religion_et));
        user.setLanguage(text(R.id.language_et));
        user.setEthnic(text(R.id.ethnic_et));
        // Without new photos, only the database and cache writes run.
        if (!isImagesChanged) {
            save(close);
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(activity, null, getString(R.string.loading));
        // The whole list is uploaded again from slot 0. On failure the flag stays set and the
        // screen stays open, so the next tap retries.
        ProfileSettingsFragment.uploadImages(images, user, 0, new OnCompletionListener() {
            @Override
            public void onComplete(boolean isSuccess) {
                dialog.dismiss();
                if (isSuccess) {
                    // Cleared before saving, so a later call with no new photos skips the upload.
                    isImagesChanged = false;
                    save(close);
                } else {
                    Toast.makeText(activity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void save(boolean close) {
        // setValue replaces the whole users/uid node with this object.
        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).setValue(user);
        RominApplication.getInstance().setCurrentUser(user);
        if (close) {
            ((HomeFragmentActivity) activity).popBack();
        }
    }

    /**
     * The field's text, or null when empty so the profile screens show their placeholder.
     */
    private String text(int id) {
        // Trimmed first, so whitespace-only input is stored as null too.
        String text = ((EditText) view.findViewById(id)).getText().toString().trim();
        return text.isEmpty() ? null : text;
    }
}
