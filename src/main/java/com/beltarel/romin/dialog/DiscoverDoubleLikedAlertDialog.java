/*
 * Shows the double-liked prompt: a title built from a name, plus the start_chat_btn and
 * keep_discover_btn buttons. setTitleName, setPositiveButton and setNegativeButton only store
 * values. show() creates the dialog and installs the layout, then hides any button lacking a
 * listener or label. It renders the title from an HTML-formatted string resource and routes each
 * click to its stored listener.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.R;

public class DiscoverDoubleLikedAlertDialog extends AlertDialog.Builder {

    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener startChattingClickListener;
    DialogInterface.OnClickListener keepDiscoveringClickListener;
    String startChattingButton;
    String keepDiscoveringButton;

    /**
     * Set this before show(), because the title is built only there.
     */
    private String name;

    public DiscoverDoubleLikedAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.discover_double_liked_layout);


    }

    public void setTitleName(String name) {
        this.name = name;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // The positive call fills start_chat_btn; the text must be non-null for toString().
        startChattingButton = text.toString();
        startChattingClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // The negative call fills keep_discover_btn.
        keepDiscoveringButton = text.toString();
        keepDiscoveringClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        // super.show() creates a new dialog in place of the constructor's one, so the layout is
        // set again before views are looked up.
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.discover_double_liked_layout);
        isShowing = true;

        // The listener is checked before the label, so a missing listener hides the button without
        // the label being read.
        if (startChattingClickListener == null || startChattingButton.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.start_chat_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.start_chat_btn)).setText(startChattingButton);
        }
        if (keepDiscoveringClickListener == null || keepDiscoveringButton.equalsIgnoreCase("")) {
            alertDialog.findViewById(R.id.keep_discover_btn).setVisibility(View.GONE);
        } else {
            ((Button) alertDialog.findViewById(R.id.keep_discover_btn)).setText(keepDiscoveringButton);
        }

        TextView titleTv = (TextView) alertDialog.findViewById(R.id.title_tv);
        String formatString = context.getString(R.string.double_like);
        // The name is formatted into the resource string, then Html.fromHtml turns its markup into
        // styled spans before the text is set.
        titleTv.setText(Html.fromHtml(String.format(formatString, name)), TextView.BufferType.SPANNABLE);

        alertDialog.findViewById(R.id.start_chat_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (startChattingClickListener != null) {
                    // Both buttons pass 0 as which, so that argument cannot tell them apart.
                    startChattingClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.keep_discover_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (keepDiscoveringClickListener != null) {
                    keepDiscoveringClickListener.onClick(alertDialog, 0);
                }
                // Either button clears isShowing; dismissing is up to the listeners.
                isShowing = false;
            }
        });


        return alertDialog;
    }


}
