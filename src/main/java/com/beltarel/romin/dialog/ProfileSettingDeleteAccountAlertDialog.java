/*
 * Builds and shows a dialog with a custom layout holding an okay button and a cancel button. Each
 * setter records label and listener before passing them to the base builder. show() creates the
 * dialog, replaces its content with the layout, and shows each button only when its listener is
 * set and its label non-empty. Clicks call the stored listener with the shown dialog and clear
 * isShowing without closing the dialog.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

public class ProfileSettingDeleteAccountAlertDialog extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;
    String okayButton, cancelButton;
    DialogInterface.OnClickListener okayClickListener, cancelClickListener;

    public ProfileSettingDeleteAccountAlertDialog(Context context) {

        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_setting_delete_account_layout);

    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // Label and listener are stored as a pair; a null text throws NullPointerException before
        // either is stored.
        okayButton = text.toString();
        okayClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        cancelButton = text.toString();
        cancelClickListener = listener;
        // Also registered with the base builder as its negative button, though the layout set in
        // show() replaces the standard button area that would display it.
        return super.setNegativeButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // super.show() creates and shows a new AlertDialog, which replaces the one built in the
        // constructor.
        alertDialog = super.show();
        // Must come after show(): AlertDialog sets its standard content on first show and would
        // overwrite an earlier layout.
        alertDialog.setContentView(R.layout.profile_setting_delete_account_layout);
        isShowing = true;

        // A non-null listener implies the label is non-null, since both are set together. With no
        // listener, the okay button is hidden even if a label was given.
        if (okayClickListener != null && !okayButton.equalsIgnoreCase("")) {

            Button okayBtn = (Button) alertDialog.findViewById(R.id.okay_btn);
            okayBtn.setText(okayButton);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.okay_btn).setVisibility(View.GONE);

        }

        // The cancel button follows the same rule: it needs a listener and a non-empty label.
        if (cancelClickListener != null && !cancelButton.equalsIgnoreCase("")) {

            Button cancelBtn = (Button) alertDialog.findViewById(R.id.cancel_btn);
            cancelBtn.setText(cancelButton);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.cancel_btn).setVisibility(View.GONE);

        }

        alertDialog.findViewById(R.id.okay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (okayClickListener != null) {

                    // which is 0 for both buttons, so a listener used for both cannot tell them
                    // apart by it.
                    okayClickListener.onClick(alertDialog, 0);

                }

                // The flag is cleared only after the listener returns.
                isShowing = false;

            }
        });

        alertDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cancelClickListener != null) {

                    cancelClickListener.onClick(alertDialog, 0);

                }

                isShowing = false;

            }
        });

        return alertDialog;
    }
}
