/*
 * Shows a deleted-account layout whose detail line embeds a day count, plus one optional button.
 * setDays and setPositiveButton only store values. show() then creates the dialog, installs the
 * layout, formats the detail text and wires the button to the stored listener.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.R;

public class DeletedAccountProfileAlertDialog extends AlertDialog.Builder {


    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener buttonClickListener;
    String buttonText;

    String message;
    /**
     * The default count used in the detail text when setDays is not called.
     */
    String days = "30";

    public DeletedAccountProfileAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.deleted_profile_alert_layout);


    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // The text must be non-null, because toString() is called on it; the string is kept for
        // show().
        buttonText = text.toString();
        buttonClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        // super.show() creates a fresh dialog in place of the constructor's one, so the layout is
        // set again before views are looked up.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.deleted_profile_alert_layout);
        isShowing = true;
        TextView deleteDetailTv = (TextView) alertDialog.findViewById(R.id.delete_detail_tv);
        // days is substituted into the delete_detail string resource, which gives "30" unless
        // setDays changed it.
        String formatString = String.format(context.getString(R.string.delete_detail), days);
        deleteDetailTv.setText(formatString);

        // A null or empty label hides the button.
        if (buttonText == null || buttonText.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.positive_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.positive_btn)).setText(buttonText);
        }

        alertDialog.findViewById(R.id.positive_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) {
                    // Passes 0 as which and leaves dismissal to the listener.
                    buttonClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        return alertDialog;
    }


}
