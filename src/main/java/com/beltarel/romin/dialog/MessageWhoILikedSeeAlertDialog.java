/*
 * Shows a styled dialog whose custom layout holds two buttons, each wired to a listener saved
 * before show(). The positive-button setter fills the cancel fields and so drives cancel_btn,
 * while the negative-button setter drives okay_btn. isShowing() is true from show() until either
 * button is clicked.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.beltarel.romin.R;

public class MessageWhoILikedSeeAlertDialog extends AlertDialog.Builder{

    Context context;
    AlertDialog alertDialog;
    String okayButton, cancelButton;
    DialogInterface.OnClickListener okayClickListener, cancelClickListener;

    boolean isShowing = false ;

    public MessageWhoILikedSeeAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.message_whoiliked_see_layout);
    }


    /**
     * Text and listener given for the positive button are stored in the cancel fields, so they
     * label and handle cancel_btn, not okay_btn.
     */
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.cancelButton = text.toString();
        this.cancelClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.okayButton = text.toString();
        this.okayClickListener = listener;
        return super.setNegativeButton(text, listener);
    }

    public boolean isShowing(){
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        // super.show() creates and shows a new dialog that replaces the constructor's one. The
        // custom layout is set after it so that the ids looked up below resolve.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.message_whoiliked_see_layout);
        isShowing = true ;

        // A button stays visible only when its listener is non-null and its text is not empty. The
        // text is non-null whenever the listener is, since both are set together.
        if (cancelClickListener != null && !cancelButton.equalsIgnoreCase("")) {
            Button cancelButtonObj = (Button) alertDialog.findViewById(R.id.cancel_btn);
            cancelButtonObj.setText(cancelButton);
        }
        else
        {
            alertDialog.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }

        if (okayClickListener != null && !okayButton.equalsIgnoreCase("")) {
            Button okayButtonObj = (Button) alertDialog.findViewById(R.id.okay_btn);
            okayButtonObj.setText(okayButton);
        }
        else
        {
            alertDialog.findViewById(R.id.okay_btn).setVisibility(View.GONE);
        }

        // Each handler calls its listener with 0 as the which argument and leaves dismissing the
        // dialog to that listener.
        alertDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelClickListener != null)
                cancelClickListener.onClick(alertDialog, 0);
                isShowing = false ;
            }
        });

        alertDialog.findViewById(R.id.okay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(okayClickListener != null)
                okayClickListener.onClick(alertDialog, 0);
                isShowing = false ;
            }
        });

        return alertDialog;
    }
}
