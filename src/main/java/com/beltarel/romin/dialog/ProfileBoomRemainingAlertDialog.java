/*
 * Shows a styled single-button alert with a live countdown of the time left in a twelve-hour
 * window, counted from the current user's last boom reset. show() displays the dialog, swaps in
 * the layout, adds a dismiss listener and starts checkForBoom(). checkForBoom() redraws the timer
 * and reposts itself through handler every second. The loop ends through the okay handler, the
 * dismiss listener, or a missing application or user.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.logic.ChargingPolicy;

import java.util.Calendar;

public class ProfileBoomRemainingAlertDialog extends AlertDialog.Builder {


    Context context;
    String message, buttonText;
    DialogInterface.OnClickListener buttonClickListener;
    AlertDialog alertDialog;

    boolean isShowing = false ;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds this
     * dialog, and ticks run on that thread.
     */
    Handler handler = new Handler() ;

    /**
     * A single shared instance, so removeCallbacks(runnable) cancels any pending tick.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkForBoom();

        }
    };

    public ProfileBoomRemainingAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);
        this.context = context;
        alertDialog = create();
        alertDialog.setContentView(R.layout.profile_boom_remaining_alert_layout);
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
    /**
     * Redraws the countdown and reschedules itself one second later. The loop stops when there is
     * no application instance or current user, or when okay is clicked or the dialog is dismissed.
     */
    private void checkForBoom()
    {
        if (RominApplication.getInstance () == null)
        {
            handler.removeCallbacks(runnable);
            return;
        }
        if (RominApplication.getInstance().getCurrentUser() == null)
        {
            handler.removeCallbacks(runnable);
            return;
        }

            // Read from the current alertDialog on each tick, so it depends on show() having set
            // the custom layout first.
            TextView timerTv = (TextView)alertDialog.findViewById(R.id.count_tv);

        // Twelve hours in milliseconds: 60 * 60 * 12 * 1000 = 43,200,000.
        long boomtime = 60 * 60 * 12 * 1000 ;
        Calendar calendar = Calendar.getInstance();

        long currentTime = calendar.getTimeInMillis();
        long lastResetTime = RominApplication.getInstance().getCurrentUser().getBoomLastResetTime();
        long timeDiff = currentTime - lastResetTime;
        // Example: with a reset 2 h 30 min ago, timeDiff is 9,000,000 ms and boomRemaining is
        // 34,200,000 ms, which is shown as 09:30:00.
        long boomRemaining = boomtime - timeDiff;

        // Integer division drops leftover milliseconds, so 1,999 ms shows as one second.
        long secondsRemaining = boomRemaining/1000 ;

        int hours = (int) (secondsRemaining / 3600);
        long temp = secondsRemaining % 3600;
        int minutes = (int) (temp / 60);
        temp = temp % 60;
        int seconds = (int) (temp);


        // Each part is padded to two digits. Hours are not wrapped, so the full window shows as
        // 12:00:00.
        String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        timerTv.setText(""+time);

        timerTv.setVisibility(View.VISIBLE);

        // Runs on every tick, once a second while the countdown continues.
        ChargingPolicy.getInstance(this.context).resetLikeAndBoomCount();


        // Reposts the same runnable to run one second later, which keeps the loop going.
        handler.postDelayed(runnable, 1000);


    }

    @Override
    public AlertDialog show() {

        alertDialog = super.show();
        alertDialog.setContentView(R.layout.profile_boom_remaining_alert_layout);
        isShowing = true;

        // Back or a touch outside dismisses without the okay button, and the ticking must stop then
        // too.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });

        // The first tick runs at once, so the timer is filled before the button is set up, and it
        // schedules the ticks that follow.
        checkForBoom ();

        if (buttonText != null && !buttonText.equalsIgnoreCase("")) {
            Button buttonTextView = (Button) alertDialog.findViewById(R.id.okay_btn);
            buttonTextView.setText(buttonText);
        }
        else
        {
            alertDialog.findViewById(R.id.okay_btn).setVisibility(View.GONE);
        }

        alertDialog.findViewById(R.id.okay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (buttonClickListener != null)
                    buttonClickListener.onClick(alertDialog, 0);
                isShowing = false ;
                // Stopping the timer here also covers a listener that does not dismiss the dialog,
                // since the dismiss listener would then not run.
                handler.removeCallbacks(runnable);
            }
        });

        return alertDialog;
    }


}
