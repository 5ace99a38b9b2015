/*
 * Builds and shows a dialog with a custom layout holding a heart button and an unlimited button.
 * The setters store each label and listener, and show() creates the dialog, puts in the layout,
 * and labels or hides each button. The heart button is shown only when its listener was set and
 * its text is non-empty, while the unlimited button depends on its text alone. Clicking either
 * button calls its stored listener with the shown dialog and clears isShowing.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

/**
 * An AlertDialog with a custom layout offering a heart boom button and an unlimited boom button.
 */
public class ProfileBoomVipHeartAlertDialog  extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;
    String heartBoomButton;
    String unlimitedFreeButton;
    DialogInterface.OnClickListener heartBoomClickListener;
    DialogInterface.OnClickListener unlimitedBoomClickListener;

    public ProfileBoomVipHeartAlertDialog(Context context) {

        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_vip_heart_layout);

    }
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // Label and listener are stored together, so a non-null heartBoomClickListener implies
        // heartBoomButton is non-null as well.
        heartBoomButton = text.toString();
        heartBoomClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        unlimitedFreeButton = text.toString();
        unlimitedBoomClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // super.show() builds a fresh AlertDialog from the builder settings and shows it; the
        // field now holds that instance.
        alertDialog = super.show();
        // Must follow show(), because AlertDialog sets its standard content when first shown and
        // would overwrite a layout set earlier.
        alertDialog.setContentView(R.layout.profile_boom_vip_heart_layout);
        isShowing = true;

        // The check is on the listener, not the text. With no setPositiveButton call, or one with
        // a null listener, the heart button is hidden. Otherwise it shows the stored label unless
        // that label is empty.
        if (heartBoomClickListener != null && !heartBoomButton.equalsIgnoreCase("")) {

            Button heartBoomBtn = (Button) alertDialog.findViewById(R.id.boom_heart_btn);
            heartBoomBtn.setText(heartBoomButton);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.boom_heart_btn).setVisibility(View.GONE);

        }

        // Unlike the heart button, this one is labelled whenever its text is non-empty, even if no
        // listener was given.
        if (unlimitedFreeButton != null && !unlimitedFreeButton.equalsIgnoreCase("")) {

            Button unlimitedBoomBtn = (Button) alertDialog.findViewById(R.id.unlimited_boom_btn);
            unlimitedBoomBtn.setText(unlimitedFreeButton);

        } else {

            // Hide Button if it is empty
            alertDialog.findViewById(R.id.unlimited_boom_btn).setVisibility(View.GONE);

        }

        alertDialog.findViewById(R.id.boom_heart_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (heartBoomClickListener != null) {

                    // which is always 0 here, not a DialogInterface.BUTTON_ value, so the argument
                    // does not identify the button.
                    heartBoomClickListener.onClick(alertDialog, 0);

                }

                // Only the flag changes; the dialog stays on screen unless the listener dismisses
                // it.
                isShowing = false;

            }
        });

        alertDialog.findViewById(R.id.unlimited_boom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (unlimitedBoomClickListener != null) {

                    unlimitedBoomClickListener.onClick(alertDialog, 0);

                }

                isShowing = false;

            }
        });

        return alertDialog;
    }
}
