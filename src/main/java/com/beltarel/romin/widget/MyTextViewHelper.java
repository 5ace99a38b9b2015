/*
 * Reads the customFont attribute from a view's XML attributes and, when it is present, sets the
 * matching typeface on a TextView or TextInputLayout.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.beltarel.romin.R;

/**
 * Applies the app:customFont attribute (a file name under assets/fonts) to the app's text widgets.
 */
public class MyTextViewHelper {

    public static void initialize(View view, Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String font = a.getString(R.styleable.MyTextView_customFont);
        // The TypedArray is recycled once the string has been copied out; it must not be read
        // after this.
        a.recycle();
        if (font == null)
            return;
        Typeface typeface = MyTypefaceHelper.getTypeface(context, font);
        // Views of any other type get no typeface, although the font is still loaded.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof TextInputLayout) {
            ((TextInputLayout) view).setTypeface(typeface);
        }
    }
}
