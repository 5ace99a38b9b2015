/*
 * Lets a new user set up a profile: photos, name, birthday, gender and who they want to see.
 * EditProfileFragment reuses its static photo helpers. The user object comes from the temporary
 * cache or the current user, photos stream in from Firebase Storage slot by slot, and gallery or
 * camera picks arrive in onActivityResult. save checks the required fields and uploads every photo
 * in order. It then marks the profile set, writes it to the database, swaps the temporary cache
 * for the current user, subscribes to the user's messaging topic, notifies a referring friend once
 * and opens the home screen.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.ProfileSettingAdapter;
import com.beltarel.romin.dialog.RominProfileChooseAlertDialog;
import com.beltarel.romin.fcm.NotificationHandler;
import com.beltarel.romin.invitation.InstallReferrerReceiver;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.beltarel.romin.util.OnCompletionListener;
import com.beltarel.romin.webservice.RominFirebaseAPI;
import com.beltarel.romin.webservice.ServerListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * First profile of a new user (kept in the "TEMPORARY_USER" cache until saved), or of the current
 * user. The static helpers are shared with EditProfileFragment.
 */
public class ProfileSettingsFragment extends Fragment {
    /**
     * Package-private so EditProfileFragment's results pass through the same addPhoto checks; the
     * two values tell a gallery pick from a camera shot.
     */
    static final int REQUEST_GALLERY = 1, REQUEST_CAMERA = 2;
    /**
     * Kept so save can read the gender radio button and preference checkboxes when Save is tapped.
     */
    private View view;
    private Activity activity;
    private UserData user;
    private ArrayList<Bitmap> images;
    private ProfileSettingAdapter adapter;
    private EditText nameEt;
    private TextView birthdayTv;
    /**
     * Birthdays are stored as text in this pattern and parsed back with it when the picker opens.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_settings, container, false);
        activity = getActivity();
        // One of the two must exist, since the user's uid is read just below.
        user = (UserData) DataCache.readFile(activity, "TEMPORARY_USER");
        if (user == null) {
            user = RominApplication.getInstance().getCurrentUser();
        }
        images = new ArrayList<>();
        adapter = new ProfileSettingAdapter(activity, images);
        setUpPhotos(this, view, adapter);
        // Slots download in order from 0 and fill images as they arrive.
        loadImages(activity, user.getUid(), 0, images, adapter);
        nameEt = (EditText) view.findViewById(R.id.name_et);
        nameEt.setText(user.getUsername());
        birthdayTv = (TextView) view.findViewById(R.id.birthday_tv);
        birthdayTv.setText(user.getBirthday());
        birthdayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at today minus 18 years, and keeps that date when the text is
                // empty or not in dd/MM/yyyy and the parse throws.
                final Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, -18);
                try {
                    calendar.setTime(dateFormat.parse(birthdayTv.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Month is zero-based; for example, year 1995, month 2, day 7 is written
                        // as 07/03/1995.
                        calendar.set(year, month, day);
                        birthdayTv.setText(dateFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
            }
        });
        // genderCode 0 is male and 1 female; preferencesCode holds the wanted codes, as in Settings.
        ((RadioButton) view.findViewById(R.id.female_rb)).setChecked(user.getGenderCode() == 1);
        ((CheckBox) view.findViewById(R.id.pref_male_cb)).setChecked(user.getPreferencesCode().contains("0"));
        ((CheckBox) view.findViewById(R.id.pref_female_cb)).setChecked(user.getPreferencesCode().contains("1"));
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) activity).popBack();
            }
        });
        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private void save() {
        String name = nameEt.getText().toString().trim();
        String birthday = birthdayTv.getText().toString();
        // Checks run in this order and only the first failure is shown: at least one photo, then a
        // name, then a birthday.
        if (images.isEmpty()) {
            Toast.makeText(activity, R.string.add_one_photo, Toast.LENGTH_SHORT).show();
        } else if (name.isEmpty()) {
            Toast.makeText(activity, R.string.enter_name, Toast.LENGTH_SHORT).show();
        } else if (birthday.isEmpty()) {
            Toast.makeText(activity, R.string.enter_birthday, Toast.LENGTH_SHORT).show();
        } else {
            user.setUsername(name);
            user.setBirthday(birthday);
            user.setGenderCode(((RadioButton) view.findViewById(R.id.female_rb)).isChecked() ? 1 : 0);
            // Built from the checkboxes: both checked gives "01", only female gives "1".
            String preferencesCode = (((CheckBox) view.findViewById(R.id.pref_male_cb)).isChecked() ? "0" : "")
                    + (((CheckBox) view.findViewById(R.id.pref_female_cb)).isChecked() ? "1" : "");
            // With neither box checked the opposite gender is used, so a female user (1) gets "0"
            // and a male user gets "1".
            if (preferencesCode.isEmpty()) {
                preferencesCode = user.getGenderCode() == 1 ? "0" : "1";
            }
            user.setPreferencesCode(preferencesCode);
            // Stays up until every photo is uploaded or one step fails.
            final ProgressDialog dialog = ProgressDialog.show(activity, null, getString(R.string.loading));
            // Uploads every photo from slot 0; slot 0's URL becomes the profile picture.
            uploadImages(images, user, 0, new OnCompletionListener() {
                @Override
                public void onComplete(boolean isSuccess) {
                    dialog.dismiss();
                    // A failed upload leaves the temporary cache and the screen as they were, so
                    // Save can be tried again.
                    if (!isSuccess) {
                        Toast.makeText(activity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The profile is marked set and written under users/uid only after the photos
                    // are stored.
                    user.setProfileAlreadySet(true);
                    FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).setValue(user);
                    // Drops the temporary copy now that this user is the current one, so the next
                    // visit reads the current user.
                    activity.deleteFile("TEMPORARY_USER");
                    RominApplication.getInstance().setCurrentUser(user);
                    // A per-user topic (uid abc gives Rabc), so messages sent to that topic reach
                    // this device.
                    FirebaseMessaging.getInstance().subscribeToTopic("R" + user.getUid());
                    // REFERRAL_FRIEND is non-empty only when this install came through an
                    // invitation; the send result is ignored.
                    if (!InstallReferrerReceiver.REFERRAL_FRIEND.isEmpty()) {
                        // The friend whose invitation brought this install gets the referral reward.
                        RominFirebaseAPI.getInstance().sendMessage(getString(R.string.friend_joined, user.getUsername()),
                                NotificationHandler.REFERRAL_NOTIFICATION, InstallReferrerReceiver.REFERRAL_FRIEND, "", new ServerListener() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                    }
                                });
                        // Cleared so a later save does not message the friend again.
                        InstallReferrerReceiver.REFERRAL_FRIEND = "";
                    }
                    ((HomeFragmentActivity) activity).showHomeScreen(false);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The return value is not needed here, because this screen keeps no changed-photos flag.
        addPhoto(activity, resultCode == Activity.RESULT_OK, requestCode, data, images, adapter);
    }

    /**
     * Shows the photos in the screen's grid; a tap on a slot chooses a new photo.
     */
    static void setUpPhotos(final Fragment fragment, View view, BaseAdapter adapter) {
        // The tapped position is ignored: any slot opens the chooser, and the new photo is
        // appended rather than put in that slot.
        GridView photosGv = (GridView) view.findViewById(R.id.photos_gv);
        photosGv.setAdapter(adapter);
        photosGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                choosePhoto(fragment);
            }
        });
    }

    private static void choosePhoto(final Fragment fragment) {
        // startActivityForResult is called on the fragment, so the result returns to that
        // fragment's onActivityResult with the same request code.
        RominProfileChooseAlertDialog dialog = new RominProfileChooseAlertDialog(fragment.getActivity());
        dialog.setGalleryButton(fragment.getString(R.string.choose_gallery), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The chosen image's content URI comes back as the result data, which addPhoto
                // decodes.
                fragment.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY);
            }
        });
        dialog.setCameraButton(fragment.getString(R.string.choose_camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // With no output file given, the camera app returns a small thumbnail in the
                // "data" extra, which addPhoto reads.
                fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            }
        });
        dialog.show();
    }

    /**
     * Adds the picked or captured photo to the nine slots; false when nothing was added.
     */
    static boolean addPhoto(Activity activity, boolean isOk, int requestCode, Intent data, ArrayList<Bitmap> images, BaseAdapter adapter) {
        Bitmap bitmap = null;
        try {
            // A cancelled result or any other request code leaves bitmap null. A null extras
            // bundle or an unreadable stream throws and is caught, with the same result.
            if (isOk && requestCode == REQUEST_CAMERA) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (isOk && requestCode == REQUEST_GALLERY) {
                bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(data.getData()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // At most nine photos: a tenth is dropped and false is returned, with no message.
        if (bitmap == null || images.size() >= 9) {
            return false;
        }
        images.add(bitmap);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Loads images/<uid>_<index>.png and the ones after it, stopping at the first missing one.
     */
    static void loadImages(final Activity activity, final String uid, final int index, final ArrayList<Bitmap> images, final BaseAdapter adapter) {
        // Slots run from 0 to 8.
        if (index >= 9) {
            return;
        }
        // Only success is handled, so a missing file ends the chain silently; with slots 0, 1 and
        // 3 stored, only 0 and 1 load.
        FirebaseStorage.getInstance().getReference().child("images/" + uid + "_" + index + ".png").getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The next slot is fetched only when this bitmap is ready, so images keeps
                        // slot order.
                        Glide.with(activity).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                images.add(resource);
                                adapter.notifyDataSetChanged();
                                loadImages(activity, uid, index + 1, images, adapter);
                            }
                        });
                    }
                });
    }

    /**
     * Uploads the images from index on as images/<uid>_<n>.png and deletes the slots after them;
     * the first one's URL becomes the profile URL.
     */
    static void uploadImages(final ArrayList<Bitmap> images, final UserData user, final int index, final OnCompletionListener listener) {
        // Base case: slots from here to 8 are deleted. For example, 3 photos upload slots 0 to 2
        // and delete 3 to 8, clearing photos left from a longer earlier set. Deletes of absent
        // files are neither awaited nor checked.
        if (index >= images.size()) {
            for (int i = index; i < 9; i++) {
                FirebaseStorage.getInstance().getReference().child("images/" + user.getUid() + "_" + i + ".png").delete();
            }
            listener.onComplete(true);
            return;
        }
        // Shared by the upload and the URL lookup. Any failure ends the chain with false, and
        // slots already uploaded stay stored.
        final OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                listener.onComplete(false);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        images.get(index).compress(Bitmap.CompressFormat.PNG, 100, out);
        final StorageReference reference = FirebaseStorage.getInstance().getReference().child("images/" + user.getUid() + "_" + index + ".png");
        reference.putBytes(out.toByteArray()).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The URL is known only after the upload finishes; slot 0's URL becomes the
                // profile URL before the next slot starts.
                reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        if (index == 0) {
                            user.setProfileURL(uri.toString());
                        }
                        uploadImages(images, user, index + 1, listener);
                    }
                }).addOnFailureListener(failureListener);
            }
        }).addOnFailureListener(failureListener);
    }
}
