/*
 * Button that passes its XML attributes to MyTextViewHelper.initialize, except in the layout
 * editor preview.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MyButton extends AppCompatButton {
    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        MyTextViewHelper.initialize(this, context, attrs);
    }
}
