/*
 * Shows a styled permission prompt whose custom layout has positive and negative buttons, filled
 * from texts and listeners saved by the setters. show() displays a new dialog, swaps in the
 * layout, hides any button that has no text and routes clicks to the stored listeners. isShowing()
 * reports true from show() until one of those buttons is clicked.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

public class NotificationPermissionAlertDialog extends AlertDialog.Builder{

    Context context;
    String message, negativeButtonText, positiveButtonText;
    DialogInterface.OnClickListener positiveListener, negativeListener;
    AlertDialog alertDialog;

    boolean isShowing = false ;

    public NotificationPermissionAlertDialog (Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.notification_permission_custom_layout);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
       // The text must be non-null because toString() is called on it. The builder also gets the
       // button through super, but the custom layout shown later uses this stored copy.
       this.positiveButtonText = text.toString();
        this.positiveListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.negativeButtonText = text.toString();
        this.negativeListener = listener;
        return super.setNegativeButton(text, listener);
    }

    public boolean isShowing(){
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // Builder.show() builds a new dialog, so alertDialog now refers to the visible one. The
        // custom layout is set after it so that positive_btn and negative_btn can be found.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.notification_permission_custom_layout);
        isShowing = true ;

        // Null or empty text hides the button. For example, a prompt given only setPositiveButton
        // shows a single button.
        if (positiveButtonText != null && !positiveButtonText.equalsIgnoreCase("")) {
            Button positiveButton = (Button) alertDialog.findViewById(R.id.positive_btn);
            positiveButton.setText(positiveButtonText);
        }
        else
        {
            alertDialog.findViewById(R.id.positive_btn).setVisibility(View.GONE);
        }

        if (negativeButtonText != null && !negativeButtonText.equalsIgnoreCase("")) {
            Button negativeButton = (Button) alertDialog.findViewById(R.id.negative_btn);
            negativeButton.setText(negativeButtonText);
        }
        else
        {
            alertDialog.findViewById(R.id.negative_btn).setVisibility(View.GONE);
        }

        // Both handlers pass 0 as the which argument and do not dismiss the dialog themselves.
        alertDialog.findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positiveListener != null)
                positiveListener.onClick(alertDialog, 0);
                isShowing = false ;
            }
        });

        alertDialog.findViewById(R.id.negative_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(negativeListener != null)
                    negativeListener.onClick(alertDialog, 0);
                isShowing = false ;

            }
        });

        return alertDialog;
    }
}
