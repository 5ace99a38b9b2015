/*
 * Shows a styled dialog with submit and cancel buttons and radio choices giving a reason to end or
 * report a match, then lets the caller read the choice as a number. Callers set the buttons,
 * optionally call isUnmatch(), call show(), and read getUnMatchReason() or getReportReason(), for
 * example inside the submit listener. show() swaps in the custom layout, looks up the five radio
 * buttons and makes this class their check listener, which recolours each one as its state
 * changes. The reason getters read those radio fields, so they work only after show() has assigned
 * them.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.beltarel.romin.R;

public class MessageChattingUnmatchedDialog extends AlertDialog.Builder implements RadioButton.OnCheckedChangeListener{

    Context context;
    AlertDialog alertDialog;
    String submitButton, cancelButton;
    DialogInterface.OnClickListener submitClickListener, cancelClickListener;

    /**
     * When true, show() hides unmatch_layout. It starts false, so that section shows unless
     * isUnmatch(false) is called first.
     */
    boolean isNewUser = false;

    RadioButton iSwipedWrongBtn;
    RadioButton iChangedMyMindBtn;
    RadioButton noReasonBtn;
    RadioButton inappropriateBtn;
    RadioButton fakeBtn;

    boolean isShowing = false ;

    public MessageChattingUnmatchedDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.message_chatting_unmatched);
    }


    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.submitButton = text.toString();
        this.submitClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.cancelButton = text.toString();
        this.cancelClickListener = listener;
        return super.setNegativeButton(text, listener);
    }

    /**
     * Inverts its argument: isUnmatch(true) keeps the unmatch section visible and isUnmatch(false)
     * hides it. It takes effect only if called before show().
     */
    public void isUnmatch(boolean isUnmatchToShow)
    {
        this.isNewUser = !isUnmatchToShow;
    }

    /**
     * Maps the checked unmatch choice to 1, 2 or 3, in the order swiped wrong, changed mind, no
     * reason, and returns 0 when none of these is checked. The fields are assigned in show(), so
     * calling this earlier throws NullPointerException.
     */
    public int getUnMatchReason()
    {
        return iSwipedWrongBtn.isChecked()?1 : iChangedMyMindBtn.isChecked()? 2 : noReasonBtn.isChecked() ? 3 : 0;
    }

    /**
     * Returns 1 when the inappropriate choice is checked and 2 otherwise, so the fake choice and
     * no choice at all both give 2.
     */
    public int getReportReason()
    {
        return inappropriateBtn.isChecked()? 1 : 2;
    }


    public boolean isShowing(){
        return isShowing;
    }

    @Override
    public AlertDialog show() {

        alertDialog = super.show();
        alertDialog.setContentView(R.layout.message_chatting_unmatched);
        isShowing = true ;

        // Submit is hidden when no listener was given. Because setPositiveButton sets the text and
        // the listener together, the text is non-null whenever the listener is, so this check
        // cannot throw.
        if (submitClickListener != null && !submitButton.equalsIgnoreCase("")) {
            Button submitButtonObj = (Button) alertDialog.findViewById(R.id.message_submit_btn);
            submitButtonObj.setText(submitButton);
        }
        else
        {
            alertDialog.findViewById(R.id.message_submit_btn).setVisibility(View.GONE);
        }

        if (cancelButton != null && !cancelButton.equalsIgnoreCase("")) {
            Button cancelButtonObj = (Button) alertDialog.findViewById(R.id.message_cancel_btn);
            cancelButtonObj.setText(cancelButton);
        }
        else
        {
            alertDialog.findViewById(R.id.message_cancel_btn).setVisibility(View.GONE);
        }

        alertDialog.findViewById(R.id.message_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(submitClickListener != null)
                    submitClickListener.onClick(alertDialog, 0);

                isShowing = false;
            }
        });

        alertDialog.findViewById(R.id.message_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelClickListener != null)
                    cancelClickListener.onClick(alertDialog, 0);

                isShowing = false ;
            }
        });


        // Decided on each show() from isNewUser, so calling isUnmatch() after show() does not
        // change the open dialog.
        if(!isNewUser)
            alertDialog.findViewById(R.id.unmatch_layout).setVisibility(View.VISIBLE);
        else
            alertDialog.findViewById(R.id.unmatch_layout).setVisibility(View.GONE);

        // Looked up in the displayed dialog after its layout is set, replacing any references kept
        // from an earlier show().
        iSwipedWrongBtn = (RadioButton) alertDialog.findViewById(R.id.i_swipped_wrong_rbtn);
        iChangedMyMindBtn = (RadioButton) alertDialog.findViewById(R.id.i_changed_my_mind_rbtn);
        noReasonBtn = (RadioButton) alertDialog.findViewById(R.id.no_reason_rbtn);
        inappropriateBtn = (RadioButton) alertDialog.findViewById(R.id.inappropriate_rbtn);
        fakeBtn = (RadioButton) alertDialog.findViewById(R.id.fake_rbtn);

        iSwipedWrongBtn.setOnCheckedChangeListener(this);
        iChangedMyMindBtn.setOnCheckedChangeListener(this);
        noReasonBtn.setOnCheckedChangeListener(this);
        inappropriateBtn.setOnCheckedChangeListener(this);
        fakeBtn.setOnCheckedChangeListener(this);

        return alertDialog;
    }

    /**
     * Runs for each of the five radio buttons whenever its checked state changes. A checked button
     * takes the accent colour and an unchecked one goes back to gray.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(b)
        {
            compoundButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
        }
        else
        {
            compoundButton.setTextColor(context.getResources().getColor(R.color.text_gray2));
        }
    }
}
