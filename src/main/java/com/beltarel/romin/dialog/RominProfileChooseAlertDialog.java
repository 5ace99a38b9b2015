/*
 * Builds and shows a dialog with a custom layout of four choice buttons and a close button. Each
 * choice setter records a label and listener, and show() creates the dialog, replaces its content
 * with the layout, and wires each choice button to its stored listener. Labels and visibility come
 * from the layout as inflated, not from the stored strings. A choice click calls its listener with
 * the shown dialog and clears isShowing. The close button cancels the dialog and also clears
 * isShowing.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.beltarel.romin.R;

/**
 * An AlertDialog with a custom layout offering Gallery/ Camera/ Instagram/ Facebook buttons and a close button.
 */
public class RominProfileChooseAlertDialog extends AlertDialog.Builder{
    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;
    /**
     * Each stays null until its setter runs; clicking a button whose listener is null only clears
     * isShowing.
     */
    DialogInterface.OnClickListener galleryClickListener, cameraClickListener, instagramClickListener, facebookClickListener;
    String galleryButton, cameraButton, instagramButton, facebookButton;


    public RominProfileChooseAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.romin_profile_choose_layout);
    }

    /**
     * Every choice setter forwards to the base setPositiveButton, so each call overwrites the
     * builder's single positive entry. The click routing in show() relies on the stored fields
     * instead of that entry.
     */
    public AlertDialog.Builder setGalleryButton(CharSequence text, DialogInterface.OnClickListener listener) {
        galleryButton = text.toString();
        galleryClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public AlertDialog.Builder setCameraButton(CharSequence text, DialogInterface.OnClickListener listener) {
        cameraButton = text.toString();
        cameraClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public AlertDialog.Builder setInstagramButton(CharSequence text, DialogInterface.OnClickListener listener) {
        instagramButton = text.toString();
        instagramClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public AlertDialog.Builder setFacebookButton(CharSequence text, DialogInterface.OnClickListener listener) {
        facebookButton = text.toString();
        facebookClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public AlertDialog show() {
        // super.show() builds and shows a new AlertDialog, replacing the instance created in the
        // constructor.
        alertDialog = super.show();
        // After show(), since AlertDialog installs its standard content when first shown and would
        // replace an earlier layout.
        alertDialog.setContentView(R.layout.romin_profile_choose_layout);
        isShowing = true;

        // The buttons are never relabelled or hidden here; they stay visible with their layout
        // text even when no setter was called.
        alertDialog.findViewById(R.id.gallery_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryClickListener != null) {
                    // which is 0 for all four buttons, so a listener shared between them cannot
                    // tell the source from this argument.
                    galleryClickListener.onClick(alertDialog, 0);
                }
                // The dialog stays open; only the listener, which receives it, can dismiss it.
                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraClickListener != null) {
                    cameraClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.ins_gram_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instagramClickListener != null) {
                    instagramClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (facebookClickListener != null) {
                    facebookClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        // Close Button
        alertDialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires any cancel listener set on the builder and then dismisses the
                // dialog; none of the choice listeners is called.
                alertDialog.cancel();
                isShowing = false;
            }
        });

        return alertDialog;
    }
}
