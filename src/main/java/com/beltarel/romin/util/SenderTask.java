/*
 * Runs one send through GMailSender on a background thread, with a progress dialog shown from
 * onPreExecute until onPostExecute. doInBackground sets isSuccess, and onPostExecute reads it
 * afterwards, so the listener sees the final value.
 */
package com.beltarel.romin.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.beltarel.romin.R;
import com.beltarel.romin.email.GMailSender;

/**
 * Sends a support email off the UI thread behind a progress dialog. The context must be an
 * Activity.
 */
public class SenderTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private boolean isSuccess = false;
    private ProgressDialog dialog;
    private OnCompletionListener listener;
    private String email, subject, message;

    public SenderTask(Context context, String email,
                      String subject, String message, OnCompletionListener listener) {
        this.email = email;
        this.subject = subject;
        this.message = message;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.sending));
        dialog.show();
        isSuccess = false;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            GMailSender sender = new GMailSender();
            // Any exception leaves isSuccess false. The toast must be posted to the UI thread from
            // this background step, which is why context is cast to Activity.
            sender.sendMail(context, subject, message, "Support", email);
            isSuccess = true;
        } catch (final Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context,
                            context.getString(R.string.error) + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The listener runs before the dialog is dismissed and gets false after any send error.
        listener.onComplete(isSuccess);
        dialog.dismiss();

    }

}
