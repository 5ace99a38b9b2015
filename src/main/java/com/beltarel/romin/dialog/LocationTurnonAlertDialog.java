/*
 * Shows a styled alert through a custom layout whose title, description and up to two buttons are
 * filled from values saved by the setters. Callers set the title, the message and the button texts
 * with their listeners, then call show(). show() displays the dialog, swaps in the layout, fills
 * or hides its views and wires the buttons to the stored listeners. isShowing() reports true from
 * show() until one of those buttons is clicked.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.R;

public class LocationTurnonAlertDialog extends AlertDialog.Builder {

    Context context;
    String title, message, negativeButtonText, positiveButtonText;
    DialogInterface.OnClickListener positiveListener, negativeListener;
    AlertDialog alertDialog;



    /**
     * Set true by show() and set false only in the two custom button handlers.
     */
    boolean isShowing = false ;

    public LocationTurnonAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        // An early dialog is created so alertDialog is non-null before show(); show() replaces it
        // with the dialog it actually displays.
        alertDialog = create();
        alertDialog.setContentView(R.layout.location_turnon_custom_layout);
    }

    /**
     * Only stored here; show() writes it into desc_tv, and a null or empty message leaves that
     * view as the layout defines it.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // The text is kept for the custom layout and also passed to the builder through super; it
        // must be non-null because toString() is called on it.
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

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // Builder.show() creates and shows a new dialog, so the constructor's one is replaced
        // here. The layout is set afterwards because the dialog builds its standard content when
        // first shown, and the ids looked up below exist only once this layout replaces it.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.location_turnon_custom_layout);

        isShowing = true ;

        // A button with null or empty text is hidden. For example, if setNegativeButton is never
        // called, negativeButtonText stays null and negative_btn is gone.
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

        if (message != null && !message.isEmpty()) {
            TextView descTextView = (TextView) alertDialog.findViewById(R.id.desc_tv);
            descTextView.setText("" + message);
        }

        if (title != null && !title.isEmpty()) {
            TextView titleTextView = (TextView) alertDialog.findViewById(R.id.title_tv);
            titleTextView.setText("" + title);
        }

        // Handlers are attached even to hidden buttons. Each passes 0 as the which argument and
        // does not dismiss the dialog, so closing it is left to the listener.
        alertDialog.findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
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
                isShowing = false;

            }
        });

        return alertDialog;
    }

    }
