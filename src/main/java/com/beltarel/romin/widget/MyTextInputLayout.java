/*
 * TextInputLayout that shows or hides its second child along with the error text, and the first
 * time an error appears it adds an error icon to that child. The constructors that take attributes
 * also pass them to MyTextViewHelper.initialize outside edit mode. The one-argument constructor
 * does not.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.beltarel.romin.R;

public class MyTextInputLayout extends TextInputLayout {
    Context context;
    /**
     * Stops a second icon from being added on later errors. It is never reset, so once added the
     * icon stays in the child even while the error is hidden.
     */
    boolean isErrorIconAdded = false;

    public MyTextInputLayout(Context context) {
        super(context);
        this.context = context;
    }

    public MyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (isInEditMode())
            return;
        MyTextViewHelper.initialize(this, context, attrs);
    }

    public MyTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        if (isInEditMode())
            return;
        MyTextViewHelper.initialize(this, context, attrs);
    }

    @Override
    public void setError(@Nullable CharSequence errorText) {
        super.setError(errorText);
        // The second child is treated as the error container. If it is not a LinearLayout the cast
        // fails and the exception is only printed, so the child stays visible without an icon.
        View view = getChildAt(1);
        if (view != null) {
            // Null, empty or whitespace-only text counts as clearing the error and hides the
            // child.
            if (errorText != null && !"".equals(errorText.toString().trim())) {
                view.setVisibility(View.VISIBLE);
                try {
                    LinearLayout linearLayout = (LinearLayout) view;
                    if (!isErrorIconAdded) {
                        ImageButton imageButton = new ImageButton(context);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageButton.setLayoutParams(lp);
                        imageButton.setPadding(0, 0, 0, 0);
                        imageButton.setImageResource(R.drawable.ic_err);
                        imageButton.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                        linearLayout.addView(imageButton);
                        isErrorIconAdded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

}
