/*
 * Builds and shows a dialog whose content is a custom two-button layout instead of the standard
 * AlertDialog buttons. The overridden button setters record each label and listener before
 * forwarding to the base builder. show() then creates the real dialog, swaps in the layout, and
 * labels or hides each button by its stored text. It also attaches click handlers that call the
 * stored listener. isShowing becomes true in show() and false after either button is clicked.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

/**
 * An AlertDialog with a custom layout offering a free boom button and an unlimited boom button.
 */
public class ProfileBoomVipFreeAlertDialog extends AlertDialog.Builder {

    Context context;
    /**
     * Replaced in show() by the dialog that super.show() returns, so the click handlers hand that
     * instance, not the one created in the constructor, to the listeners.
     */
    AlertDialog alertDialog;
    boolean isShowing = false;
    String boomFreeButton;
    String unlimitedFreeButton;
    DialogInterface.OnClickListener boomFreeClickListener;
    DialogInterface.OnClickListener unlimitedBoomClickListener;

    public ProfileBoomVipFreeAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_vip_free_layout);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // text must be non-null: calling toString() on null throws NullPointerException before
        // anything is stored.
        boomFreeButton = text.toString();
        boomFreeClickListener = listener;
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
        alertDialog = super.show();
        // Set after super.show() because AlertDialog installs its standard content when first
        // shown, and that would replace a layout set earlier.
        alertDialog.setContentView(R.layout.profile_boom_vip_free_layout);
        isShowing = true;

        // The button is labelled whenever its text is non-empty, even with a null listener; null
        // or empty text hides it with GONE.
        if (boomFreeButton != null && !boomFreeButton.equalsIgnoreCase("")) {
            Button boomFreeButton = (Button) alertDialog.findViewById(R.id.boom_free_btn);
            boomFreeButton.setText(this.boomFreeButton);
        } else {
            alertDialog.findViewById(R.id.boom_free_btn).setVisibility(View.GONE);
        }

        if (unlimitedFreeButton != null && !unlimitedFreeButton.equalsIgnoreCase("")) {
            Button unlimitedFreeButton = (Button) alertDialog.findViewById(R.id.unlimited_boom_btn);
            unlimitedFreeButton.setText(this.unlimitedFreeButton);
        } else {
            alertDialog.findViewById(R.id.unlimited_boom_btn).setVisibility(View.GONE);
        }

        alertDialog.findViewById(R.id.boom_free_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (boomFreeClickListener != null) {
                    // which is passed as 0 rather than a DialogInterface.BUTTON_ constant, so a
                    // listener shared by both buttons cannot tell them apart by this argument.
                    boomFreeClickListener.onClick(alertDialog, 0);
                }

                // The handler does not dismiss the dialog itself; the listener receives the dialog
                // and may do so.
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
