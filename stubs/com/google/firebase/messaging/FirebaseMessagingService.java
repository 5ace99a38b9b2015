// Stand-in for Firebase Cloud Messaging's service base class: FcmServer creates the app's
// subclass for each message and hands it the message on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void deliver(Context context, RemoteMessage message) {
        attachBaseContext(context);
        onMessageReceived(message);
    }
}
