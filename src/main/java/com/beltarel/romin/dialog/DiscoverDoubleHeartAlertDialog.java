/*
 * Shows a two-button double-heart prompt in a custom layout. setPositiveButton stores the label
 * and listener for no_thanks_btn, and setNegativeButton stores them for i_want_btn. show() then
 * creates the dialog and installs the layout. It hides any button that lacks a listener or label
 * and routes each click to its stored listener.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

public class DiscoverDoubleHeartAlertDialog extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener nothanksClickListener;
    DialogInterface.OnClickListener iwantClickListener;
    String nothanksButton;
    String iwantButton;

    public DiscoverDoubleHeartAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.discover_double_heart_layout);


    }


    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // The text must be non-null, because toString() is called on it here.
        nothanksButton = text.toString();
        nothanksClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        iwantButton = text.toString();
        iwantClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        // super.show() returns a new dialog that replaces the constructor's one, so the layout is
        // installed again before views are found.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.discover_double_heart_layout);
        isShowing = true;

        // The listener is tested first, so a null listener hides the button without the label
        // being read; an empty label hides it too.
        if (nothanksClickListener == null || nothanksButton.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.no_thanks_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.no_thanks_btn)).setText(nothanksButton);
        }
        if (iwantClickListener == null || iwantButton.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.i_want_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.i_want_btn)).setText(iwantButton);
        }

        alertDialog.findViewById(R.id.no_thanks_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nothanksClickListener != null) {
                    // Both buttons pass 0 as which, so a listener shared by both cannot tell them
                    // apart by that argument.
                    nothanksClickListener.onClick(alertDialog, 0);
                }
                // Either click clears isShowing, while dismissal is left to the listeners.
                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.i_want_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (iwantClickListener != null) {
                    iwantClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });


        return alertDialog;
    }


}
