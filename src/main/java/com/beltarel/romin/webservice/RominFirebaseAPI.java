/*
 * Sends a push message to a receiver's topic by posting a JSON body with OkHttp. sendMessage on
 * the shared instance starts a CallAPI task. Its doInBackground builds the body and only enqueues
 * the request, so the task ends before the server answers. The ServerListener is called from
 * OkHttp's callback thread, not from onPostExecute, so listeners cannot assume they run on the UI
 * thread.
 */
package com.beltarel.romin.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RominFirebaseAPI {
    private static final RominFirebaseAPI ourInstance = new RominFirebaseAPI();

    public static RominFirebaseAPI getInstance() {
        return ourInstance;
    }

    private RominFirebaseAPI() {
    }

    /**
     * message, type and listener go with each task, so a later call cannot change an earlier push.
     */
    public void sendMessage(String message, String type, String userId, String username, ServerListener listener) {
        CallAPI callAPI = new CallAPI(userId, username, message, type, listener);
        callAPI.execute();
    }

    public class CallAPI extends AsyncTask<Void, String, Void> {
        private String errorString = null;
        String userId, username, message, type;
        ServerListener listener;

        public CallAPI(String userId, String username, String message, String type, ServerListener listener) {
            this.userId = userId;
            this.username = username;
            this.message = message;
            this.type = type;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The romin.fcm.url system property can override the URL; otherwise the Firebase Cloud
            // Messaging send endpoint is used.
            String urlString = System.getProperty("romin.fcm.url", "https://fcm.googleapis.com/fcm/send");
            RequestBody requestBody = null;
            try {
                requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), getValidJsonBody().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "key=YOUR_FCM_SERVER_KEY")
                    .url(urlString)
                    .post(requestBody)
                    .build();
            Call call = new OkHttpClient().newCall(request);
            // enqueue returns at once and runs the call on OkHttp's own threads, so doInBackground
            // returns null without waiting.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure that has no message falls back to a fixed text, so
                    // onFailed always gets a non-empty string.
                    errorString = e.getMessage();
                    if (errorString == null || errorString.isEmpty()) {
                        errorString = "Error while sending message. Please contact administrator.";
                    }
                    listener.onFailed(errorString);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // body().string() reads the body and closes it, so the body can be read only
                    // once.
                    Log.e("RominFirebaseAPI", "onResponse: " + response.body().string());
                    // An error status such as unauthorized means the push was rejected.
                    if (response.isSuccessful()) {
                        listener.onSuccess();
                    } else {
                        // The text carries the status code and reason phrase, for example "Error
                        // while sending message: 404 Not Found".
                        listener.onFailed("Error while sending message: " + response.code() + " " + response.message());
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Addresses the topic "R" plus the receiver id, so receiver "42" gives "/topics/R42". The
         * sender's id and name come from the current user, who must be set. content_available and
         * priority are placed inside data, so they travel as payload fields.
         */
        private JSONObject getValidJsonBody() throws JSONException {
            JSONObject jsonObjectBody = new JSONObject();
            jsonObjectBody.put("to", "/topics/R" + userId);
            UserData sender = RominApplication.getInstance().getCurrentUser();
            // Custom data payload delivered to the receiver
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("message", message);
            jsonObjectData.put("type", type);
            jsonObjectData.put("receiver_id", userId);
            jsonObjectData.put("receiver_name", username);
            jsonObjectData.put("content_available", true);
            jsonObjectData.put("priority", "high");
            jsonObjectData.put("sender_id", sender.getUid());
            jsonObjectData.put("sender_name", sender.getUsername());
            // The current time is stored as a Date object, not a number.
            jsonObjectData.put("time", Calendar.getInstance().getTime());
            jsonObjectBody.put("data", jsonObjectData);
            return jsonObjectBody;
        }
    }
}
