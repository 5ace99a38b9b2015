/*
 * Shows a refill dialog with a countdown to the next like reset, and one of two buttons chosen
 * from the user's remaining hearts. show() builds the dialog and starts checkForLikes, which
 * redraws the timer and reposts itself through the handler every second. The okay button, the
 * reset button and any dismissal all remove the pending runnable, so the ticking stops with the
 * dialog.
 */
package com.beltarel.romin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.logic.ChargingPolicy;
import com.beltarel.romin.model.UserData;

import java.util.Calendar;

public class DiscoverRefillAlertDialog extends AlertDialog.Builder {


    Context context;
    AlertDialog alertDialog;
    boolean isShowing = false;

    DialogInterface.OnClickListener resetHeartButtonClickListener;
    String resetHeartButton;
    String message;

    /**
     * The handler and runnable form the one-second loop, and removing this runnable from this
     * handler is what ends it.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkForLikes();
        }
    };

    public DiscoverRefillAlertDialog(Context context) {
        super(context, R.style.style_alert_dialog);

        this.context = context;
        this.alertDialog = this.create();
        this.alertDialog.setContentView(R.layout.discover_refill_layout);


    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        resetHeartButton = text.toString();
        resetHeartButtonClickListener = listener;
        return super.setPositiveButton(text, listener);
    }

    public boolean isShowing() {
        return isShowing;
    }


    @Override
    public AlertDialog show() {
        alertDialog = super.show();
        alertDialog.setContentView(R.layout.discover_refill_layout);
        isShowing = true;
        if (message != null) {
            ((TextView) alertDialog.findViewById(R.id.message_tv)).setText(message);
        }

        UserData currentUser = RominApplication.getInstance().getCurrentUser();
        // With 10 or more hearts remaining, only reset_heart_btn shows; with fewer, only
        // okay_btn_btn shows.
        if (currentUser.getNumberOfHeartsRemaining() >= 10) {
            alertDialog.findViewById(R.id.reset_heart_btn).setVisibility(View.VISIBLE);
            alertDialog.findViewById(R.id.okay_btn_btn).setVisibility(View.GONE);
        } else {
            alertDialog.findViewById(R.id.reset_heart_btn).setVisibility(View.GONE);
            alertDialog.findViewById(R.id.okay_btn_btn).setVisibility(View.VISIBLE);
        }


        alertDialog.findViewById(R.id.okay_btn_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                handler.removeCallbacks(runnable);
                // Dismissing also fires the dismiss listener below, which removes the callbacks
                // again with no further effect.
                alertDialog.dismiss();

            }
        });

        alertDialog.findViewById(R.id.reset_heart_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This path does not dismiss; the listener decides, and it receives 0 as which.
                handler.removeCallbacks(runnable);
                if (resetHeartButtonClickListener != null) {
                    resetHeartButtonClickListener.onClick(alertDialog, 0);
                }
                isShowing = false;
            }
        });

        // Back or a touch outside dismisses without a button, and the ticking must stop then too.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });

        // The first tick runs at once, so the timer is filled before the dialog is returned; later
        // ticks follow every 1000 ms.
        checkForLikes();

        return alertDialog;
    }

    private void checkForLikes() {

        TextView timerTv = (TextView) alertDialog.findViewById(R.id.like_timer_tv);

        // 12 hours in milliseconds
        long likeTimer = 43200000L;
        // This is the milliseconds since the last reset, so timeLeft below is what remains of the
        // 12-hour window, in whole seconds.
        long timeOfRefill = Calendar.getInstance().getTimeInMillis() - RominApplication.getInstance().getCurrentUser().getLikesLastResetTime();
        long timeLeft = (likeTimer - timeOfRefill) / 1000;

        // For example, if 1 hour and 500 ms have elapsed, timeLeft = 39599 s, giving h = 10 with
        // 3599 left, m = 59 and s = 59, shown as "10:59:59".
        int h = (int) (timeLeft / 3600);
        timeLeft = timeLeft - (h * 3600);
        int m = (int) (timeLeft / 60);
        timeLeft = timeLeft - (m * 60);
        int s = (int) timeLeft;

        String timer = String.format("%02d:%02d:%02d", h,m,s);

        timerTv.setText("" + timer);

        timerTv.setVisibility(View.VISIBLE);

        ChargingPolicy.getInstance(context).resetLikeAndBoomCount();

        // Reposting on every tick keeps the loop going until removeCallbacks runs, and each tick
        // also calls resetLikeAndBoomCount above.
        handler.postDelayed(runnable, 1000);


    }


}
