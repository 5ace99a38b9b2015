/*
 * Text view that passes its XML attributes to MyTextViewHelper.initialize, except in the layout
 * editor's preview.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        MyTextViewHelper.initialize(this, context, attrs);
    }
}
