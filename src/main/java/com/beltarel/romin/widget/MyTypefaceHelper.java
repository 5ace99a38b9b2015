/*
 * Loads fonts from the assets folder "fonts/" and caches each Typeface by name in a static map, so
 * repeated requests share one instance per name.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class MyTypefaceHelper {
    private static final String TAG = "TypefaceHelper";
    private static final HashMap<String, Typeface> TYPEFACE_CACHE = new HashMap<>();

    public static Typeface getTypeface(Context context, String typefaceName) {
        Typeface typeface;
        Context appContext = context.getApplicationContext();
        if (TYPEFACE_CACHE.containsKey(typefaceName)) {
            typeface = TYPEFACE_CACHE.get(typefaceName);
        } else {
            // createFromAsset throws when the asset is missing, so only fonts that loaded reach
            // the cache.
            typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + typefaceName);
            if (typeface != null)
                TYPEFACE_CACHE.put(typefaceName, typeface);
        }

        return typeface;
    }

    MyTypefaceHelper() {

    }
}
