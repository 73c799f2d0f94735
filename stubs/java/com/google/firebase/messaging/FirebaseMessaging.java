/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the app's token, and the part of
 * Firebase's servers that hands the app's FirebaseMessagingService its new token and the messages that the host or
 * a test sends (receive).
 */
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The token of this install, made on first use (the service hears of it through onNewToken). */
    public Task<String> getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
            // Runs on the caller's thread before getToken returns, unlike Firebase.
            FirebaseMessagingService.dispatch(service -> service.onNewToken(token));
        }
        return Tasks.forResult(token);
    }

    /** Delivers a data message (a JSON object of strings) to the app's messaging service. */
    public static void receive(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        FirebaseMessagingService.dispatch(service -> service.onMessageReceived(new RemoteMessage(map)));
    }
}
