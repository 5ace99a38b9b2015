// Stand-in for FCM's legacy HTTP send endpoint: a server on 127.0.0.1 that takes
// {"to": "/topics/X", "data": {...}, "notification": {...}}, answers {"message_id": n}, and hands the
// message to the app's MESSAGING_EVENT service on the main thread when this device subscribed to X.
package com.google.firebase.messaging;

import android.app.AppGlobals;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FcmServer {
    private static long nextId = 1;

    /** Starts a server on a free port and returns its send URL; messages go to the running application. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fcm/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String reply;
                // The Authorization header is never read, unlike FCM's legacy endpoint, which
                // refuses a request without a valid server key.
                try {
                    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                    final String to = body.getString("to");
                    // Only the notification body is kept; a title and the other notification
                    // fields are dropped.
                    final RemoteMessage message = new RemoteMessage(toMap(body.optJSONObject("data")),
                            body.has("notification") ? new RemoteMessage.Notification(body.getJSONObject("notification").optString("body", null)) : null);
                    synchronized (FcmServer.class) {
                        reply = new JSONObject().put("message_id", nextId++).toString();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A registration token in "to" still gets a message_id here but
                            // reaches no app.
                            if (to.startsWith("/topics/") && FirebaseMessaging.getInstance().topics.contains(to.substring(8))) {
                                deliver(AppGlobals.getInitialApplication(), message);
                            }
                        }
                    });
                } catch (JSONException e) {
                    status = 400;
                    reply = "{\"error\":\"InvalidJson\"}";
                }
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        }
        return map;
    }

    private static void deliver(Context context, RemoteMessage message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        try {
            String name = context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
            // The service is only constructed, so onCreate never runs, unlike a service that
            // Android starts.
            FirebaseMessagingService service = (FirebaseMessagingService) context.getClassLoader().loadClass(name).newInstance();
            service.deliver(context, message);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
