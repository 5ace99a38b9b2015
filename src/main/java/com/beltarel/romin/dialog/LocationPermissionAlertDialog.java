/*
 * Shows a location-permission dialog in a custom layout, with an optional title, an optional
 * message and up to two buttons. The setters only store values. show() creates the dialog,
 * installs the layout, fills the texts or keeps the layout's own, hides unlabeled buttons and
 * routes clicks to the stored listeners. dismiss() closes whichever dialog alertDialog currently
 * holds.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.R;

public class LocationPermissionAlertDialog extends AlertDialog.Builder {


    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    String positiveButtonText;
    String negativeButtonText;
    String title, message;

    public LocationPermissionAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.location_permission_custom_layout);


    }

    public void dismiss() {
        // Before show() this closes the constructor's dialog; after show(), it closes the shown
        // one.
        alertDialog.dismiss();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // The text must be non-null for toString(); empty text later hides the button.
        positiveButtonText = text.toString();
        positiveListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        negativeButtonText = text.toString();
        negativeListener = listener;
        return super.setNegativeButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        // super.show() creates a new dialog in place of the constructor's one, so the layout is
        // installed again before views are looked up.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.location_permission_custom_layout);
        isShowing = true;

        if (positiveButtonText == null || positiveButtonText.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.positive_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.positive_btn)).setText(positiveButtonText);
        }

        if (negativeButtonText == null || negativeButtonText.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.negative_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.negative_btn)).setText(negativeButtonText);
        }
        // A null or empty message leaves the layout's own desc_tv text in place, and a null or
        // empty title does the same for title_tv below.
        if (message != null && !message.isEmpty()) {
            ((TextView) alertDialog.findViewById(R.id.desc_tv)).setText("" + message);
        }

        if (title != null && !title.isEmpty()) {
            ((TextView) alertDialog.findViewById(R.id.title_tv)).setText("" + title);
        }

        alertDialog.findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    // Both buttons pass 0 as which, so a shared listener cannot tell them apart by
                    // it.
                    positiveListener.onClick(alertDialog, 0);
                }
                // Either click clears isShowing; dismissing is left to the listener or to
                // dismiss().
                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.negative_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        return alertDialog;
    }


}
