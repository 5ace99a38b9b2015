/*
 * Builds and shows a dialog with a custom layout holding a heart button and a get-one button. The
 * two setters record label and listener as a pair, and show() creates the dialog and replaces its
 * content with the layout. It then shows each button only when that button's listener is non-null
 * and its label non-empty. Clicks forward to the stored listener with the shown dialog and reset
 * isShowing; the dialog itself is left open.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

/**
 * An AlertDialog with a custom layout offering a heart boom button and a get-one-boom button.
 */
public class ProfileBoomVipHeartRominAlertDialog  extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;
    String heartRominBoomButton, getoneBoomButton;
    DialogInterface.OnClickListener heartBoomRominClickListener, getoneBoomClickListener;

    public ProfileBoomVipHeartRominAlertDialog(Context context) {

        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_vip_heart_romin_layout);

    }
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // A null text throws NullPointerException here, so neither field changes in that case.
        heartRominBoomButton = text.toString();
        heartBoomRominClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        getoneBoomButton = text.toString();
        getoneBoomClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // The dialog created in the constructor is replaced by the one super.show() creates and
        // displays.
        alertDialog = super.show();
        // Placed after show() since AlertDialog fills in its own content on first show, which
        // would discard an earlier layout.
        alertDialog.setContentView(R.layout.profile_boom_vip_heart_romin_layout);
        isShowing = true;

        // Because both fields are set together, a non-null listener guarantees the label is
        // non-null before equalsIgnoreCase runs. A null listener hides the button even when a
        // label exists.
        if (heartBoomRominClickListener != null && !heartRominBoomButton.equalsIgnoreCase("")) {

            Button heartRominBoomBtn = (Button) alertDialog.findViewById(R.id.boom_heart_rom_btn);
            heartRominBoomBtn.setText(heartRominBoomButton);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.boom_heart_rom_btn).setVisibility(View.GONE);

        }

        // Same rule as the heart button: a listener must be set and the label must be non-empty.
        if (getoneBoomClickListener != null && !getoneBoomButton.equalsIgnoreCase("")) {

            Button getOneBoomBtn = (Button) alertDialog.findViewById(R.id.get_one_boom_btn);
            getOneBoomBtn.setText(getoneBoomButton);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.get_one_boom_btn).setVisibility(View.GONE);

        }

        alertDialog.findViewById(R.id.boom_heart_rom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (heartBoomRominClickListener != null) {

                    // which is passed as 0 for both buttons, so a shared listener cannot tell
                    // which one was pressed from it.
                    heartBoomRominClickListener.onClick(alertDialog, 0);

                }

                // Cleared after the listener returns, so the listener still sees isShowing as
                // true.
                isShowing = false;

            }
        });

        alertDialog.findViewById(R.id.get_one_boom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getoneBoomClickListener != null) {

                    getoneBoomClickListener.onClick(alertDialog, 0);

                }

                isShowing = false;

            }
        });

        return alertDialog;
    }
}
