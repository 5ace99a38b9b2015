/*
 * Shows a styled single-button alert through a custom layout, taking the button text and listener
 * from setPositiveButton. show() displays a new dialog, swaps in the layout, hides the button when
 * it has no text and sends clicks to the listener. isShowing() is true from show() until that
 * click.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

public class ProfileBoomAlertDialog extends AlertDialog.Builder
{

    Context context;
    String message, buttonText;
    DialogInterface.OnClickListener buttonClickListener;
    AlertDialog alertDialog;


    boolean isShowing = false;

    public ProfileBoomAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_alert_layout);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.buttonText = text.toString();
        this.buttonClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing()
    {
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // Builder.show() replaces the constructor's dialog with the one it shows, and the custom
        // layout is set afterwards so positive_btn exists.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.profile_boom_alert_layout);
        isShowing = true ;


        // Null or empty text hides positive_btn, which leaves the layout with no visible button.
        if (buttonText != null && !buttonText.equalsIgnoreCase("")) {
            Button buttonTextView = (Button) alertDialog.findViewById(R.id.positive_btn);
            buttonTextView.setText(buttonText);
        }
        else
        {
            alertDialog.findViewById(R.id.positive_btn).setVisibility(View.GONE);
        }

        // The listener gets 0 as the which argument. isShowing is cleared even when no listener
        // was set, and the dialog is not dismissed here.
        alertDialog.findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (buttonClickListener != null)
                    buttonClickListener.onClick(alertDialog, 0);
                    isShowing = false;

            }
        });

        return alertDialog;
    }

}
