/*
 * Shows a styled single-button alert through a custom layout, taking its button text and listener
 * from setPositiveButton. show() displays a new dialog, swaps in the layout, hides okay_c_btn when
 * its text is null or empty, and routes clicks to the listener. isShowing() stays true from show()
 * until that click.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

public class ProfileBoomVipAlertDialog extends AlertDialog.Builder {


    Context context;
    String message, buttonText;
    DialogInterface.OnClickListener buttonClickListener;
    AlertDialog alertDialog;



    boolean isShowing = false ;

    public ProfileBoomVipAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_vip_layout);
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

    public boolean isShowing() {
        return isShowing;
    }
    @Override
    public AlertDialog show() {

        // super.show() creates and shows a new dialog that replaces the constructor's one. The
        // layout is set afterwards so that okay_c_btn can be found.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.profile_boom_vip_layout);
        isShowing = true ;


        if (buttonText != null && !buttonText.equalsIgnoreCase("")) {
            Button buttonTextView = (Button) alertDialog.findViewById(R.id.okay_c_btn);
            buttonTextView.setText(buttonText);
        }
        else
        {
            alertDialog.findViewById(R.id.okay_c_btn).setVisibility(View.GONE);
        }


        // The listener receives 0 as the which argument and must dismiss the dialog itself if it
        // should close.
        alertDialog.findViewById(R.id.okay_c_btn).setOnClickListener(new View.OnClickListener() {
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
