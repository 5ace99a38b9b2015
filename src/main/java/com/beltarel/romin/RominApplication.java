/*
 * Holds process-wide helpers reached through the static instance set in onCreate. These cover the
 * signed-in user (kept in memory and mirrored to a DataCache file), Glide image loading,
 * great-circle distance, reverse geocoding to a place name, a downscaled box blur, hiding the
 * keyboard and a plain alert. onCreate restores the user from the cache and, on Android 8 and
 * later, registers the notification channel before any screen runs.
 */
package com.beltarel.romin;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RominApplication extends Application {

    /**
     * DataCache file holding the signed-in user, so the session survives restarts.
     */
    private static final String CURRENT_USER_FILE = "CURRENT_USER";
    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static RominApplication instance;
    private UserData currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Restores whatever setCurrentUser last wrote, before any screen calls getCurrentUser.
        currentUser = (UserData) DataCache.readFile(this, CURRENT_USER_FILE);
        // Notifications on API 26 and later need a channel; this registers one labelled with the
        // app name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("NOTIFICATION_CHANNEL",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static RominApplication getInstance() {
        return instance;
    }

    /**
     * Null when nobody is signed in.
     */
    public UserData getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserData user) {
        // Memory and file are updated together, so a restart restores the same user.
        currentUser = user;
        DataCache.writeFile(this, CURRENT_USER_FILE, user);
    }

    public void removeUserFromCache() {
        // Clears the in-memory user and deletes the app-private file of that name.
        currentUser = null;
        deleteFile(CURRENT_USER_FILE);
    }

    /**
     * Callers turn a missing URL into the text "null"; that and null show the placeholder.
     */
    public void loadImage(Context context, String url, int placeholder, ImageView imageView) {
        // Glide shows the placeholder while loading, for a null source, and when loading fails.
        Glide.with(context).load("null".equals(url) ? null : url).placeholder(placeholder).error(placeholder).into(imageView);
    }

    /**
     * Great-circle distance in km.
     */
    public double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula with an Earth radius of 6371 km. For example, (0, 0) to (0, 1) gives
        // dLng = 0.017453 rad and a ≈ 0.0000762, so the result is 6371 × 0.017453 ≈ 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * "City, Country", or "" when the place can't be looked up.
     */
    public String getAddress(double lat, double lng) {
        try {
            // Only the first match is used. An empty result list throws at get(0), and that, like
            // a geocoder I/O failure, lands in the catch. A place with a locality but no country
            // gives just the locality, with no comma.
            Address address = new Geocoder(this).getFromLocation(lat, lng, 1).get(0);
            ArrayList<String> parts = new ArrayList<>();
            if (address.getLocality() != null) parts.add(address.getLocality());
            if (address.getCountryName() != null) parts.add(address.getCountryName());
            return TextUtils.join(", ", parts);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Box-blurs a copy scaled by scale, so the result is smaller than the source.
     */
    public Bitmap fastblur(Bitmap source, float scale, int radius) {
        // The scaled size is rounded and kept at least 1 pixel; for example, 400 × 300 at scale
        // 0.25 gives 100 × 75. The copy makes the bitmap mutable ARGB_8888 so setPixels can write
        // to it.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows of pixels go into temp transposed, then temp's rows, which are the original
        // columns, come back into pixels.
        blurRows(pixels, temp, width, height, radius);
        blurRows(temp, pixels, height, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each row over 2 * radius + 1 pixels (edges repeated) and writes the result
     * transposed, so a second call blurs the columns and restores the orientation.
     */
    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        // Keeps a sliding sum per channel. Each output is the truncated mean of the window, and
        // the window moves by adding the pixel entering on the right and removing the one leaving
        // on the left, with indices clamped to the row. For one channel with row 3 6 9 12 15 and
        // radius 1, the sums are 3+3+6 = 12 (output 4), then 18 (6), 27 (9), 36 (12) and 42 (14).
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[y * w + Math.min(w - 1, Math.max(i, 0))];
                // Alpha uses an unsigned shift so a set top bit does not make the value negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int in = src[y * w + Math.min(x + radius + 1, w - 1)];
                int out = src[y * w + Math.max(x - radius, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showDefaultAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
