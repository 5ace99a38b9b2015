/*
 * Shows a custom blocked-profile layout with an optional message and one button. The setters only
 * store values. show() builds the real dialog, installs the layout, fills or hides views from
 * those values and wires the button to the stored listener by hand.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.R;

public class BlockedProfileAlertDialog extends AlertDialog.Builder {


    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener buttonClickListener;
    String buttonText;

    String message;

    public BlockedProfileAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.blocked_profile_alert_layout);


    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // The text is kept for show() and must be non-null, since toString() is called on it.
        buttonText = text.toString();
        buttonClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        // super.show() creates and shows a new dialog in place of the constructor's one, so the
        // layout is set again before its views can be found.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.blocked_profile_alert_layout);
        isShowing = true;
        if (message != null) {
            ((TextView) alertDialog.findViewById(R.id.message_tv)).setText(message);
        }

        // A label that was never set, or is empty, hides the button.
        if (buttonText == null || buttonText.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.positive_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.positive_btn)).setText(buttonText);
        }

        alertDialog.findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) {
                    // Passes 0 as which and leaves dismissing to the listener; only this click
                    // clears isShowing.
                    buttonClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        return alertDialog;
    }


}
