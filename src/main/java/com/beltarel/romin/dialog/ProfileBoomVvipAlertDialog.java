/*
 * Builds and shows a dialog with a custom layout holding one button, labelled from
 * setPositiveButton and hidden when that text is null or empty. show() creates the dialog, swaps
 * in the layout, and wires the button to the stored listener. isShowing is set true on show and
 * false after the button is clicked.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

/**
 * An AlertDialog with a custom layout offering a single boom button.
 */
public class ProfileBoomVvipAlertDialog  extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    String message;
    String buttonText;
    boolean isShowing = false;
    DialogInterface.OnClickListener buttonClickListener;

    public ProfileBoomVvipAlertDialog(Context context) {

        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_vvip_layout);

    }

    public void setMessage(String st) {
        message = st;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // text must be non-null, or toString() throws NullPointerException.
        buttonText = text.toString();
        buttonClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        alertDialog = super.show();
        // After show(), because AlertDialog installs its standard content when first shown and
        // would replace a layout set earlier.
        alertDialog.setContentView(R.layout.profile_boom_vvip_layout);
        isShowing = true;

        // The button is labelled whenever the text is non-empty, even with no listener; a click
        // then only clears isShowing.
        if (buttonText != null && !buttonText.equalsIgnoreCase("")) {

            Button boomBtn = (Button) alertDialog.findViewById(R.id.boom_btn);
            boomBtn.setText(buttonText);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.boom_btn).setVisibility(View.GONE);

        }

        alertDialog.findViewById(R.id.boom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (buttonClickListener != null) {

                    // which is 0 rather than DialogInterface.BUTTON_POSITIVE.
                    buttonClickListener.onClick(alertDialog, 0);

                }

                // The dialog is not dismissed here; the listener receives it and may do so.
                isShowing = false;

            }
        });

        return alertDialog;
    }
}
