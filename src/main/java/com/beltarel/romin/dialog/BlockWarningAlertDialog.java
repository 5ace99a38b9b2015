package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.beltarel.romin.R;

/**
 * Shows only a custom layout; no buttons are wired here.
 */
public class BlockWarningAlertDialog extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;


    public BlockWarningAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.block_warning_alert_layout);


    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        // super.show() builds a fresh dialog with the standard layout, so the custom layout has to
        // be set again after it.
        this.alertDialog = super.show();
        this.alertDialog.setContentView(R.layout.block_warning_alert_layout);

        isShowing = true;
        // With no buttons, back or a touch outside is the only way the dialog closes.
        this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
            }
        });
        return alertDialog;
    }
}
