// Stand-in for the Google place picker (no place service). build() gives the Intent
// "com.google.android.gms.location.places.ui.PICK_PLACE" (int extra "mode") for startActivityForResult.
// Whoever answers it (a test: shadowOf(activity).receiveResult) returns RESULT_OK with extras
// "id", "name", "address", "phone" (Strings) and "lat", "lng" (doubles), read by getPlace; or
// RESULT_ERROR with a Parcelable com.google.android.gms.common.api.Status in extra "status", read by getStatus.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE").putExtra("mode", mode);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        return new Place(intent.getStringExtra("id"), intent.getStringExtra("name"), intent.getStringExtra("address"),
                intent.getStringExtra("phone"), new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0)));
    }

    public static Status getStatus(Context context, Intent intent) {
        return intent.getParcelableExtra("status");
    }
}
