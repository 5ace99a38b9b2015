/*
 * Shows a fake-profile notice with an optional message and one button, and takes over key handling
 * while it is up. The setters only store values. show() creates the dialog, installs the layout,
 * fills or hides views and wires the button to the stored listener. The back key closes both the
 * dialog and the hosting activity.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;

public class FakeProfileAlertDialog extends AlertDialog.Builder {


    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener buttonClickListener;
    String buttonText;

    String message;

    public FakeProfileAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.fake_profile_alert_layout);


    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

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
        alertDialog.setContentView(R.layout.fake_profile_alert_layout);
        if (message != null) {
            ((TextView) alertDialog.findViewById(R.id.message_tv)).setText(message);
        }

        // Returning true consumes every key event, so back never cancels the dialog the default
        // way and other keys do nothing here.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ((HomeFragmentActivity) context).finish();
                    alertDialog.dismiss();
                }
                return true;
            }
        });

        isShowing = true;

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
                    // Passes 0 as which; dismissal is left to the listener, since back is
                    // intercepted above.
                    buttonClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        return alertDialog;
    }


}
