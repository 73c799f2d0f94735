/*
 * Stand-in for the Facebook Android SDK 3.x Request: the Graph API paths the project calls (me, me/friends,
 * me/photos, me/feed), answered on the main thread from the active Session's test user. Posting needs the
 * publish_actions permission, as on Facebook.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback { void onCompleted(Response response); }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Unlike the SDK's executeAsync, which returns a RequestAsyncTask and sends the request off
     * the calling thread, this stub builds the response on the calling thread and returns nothing;
     * only the callback is posted to the main thread.
     */
    public void executeAsync() {
        Response response = execute();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    private Response execute() {
        if (session == null || !session.isOpened()) return new Response(null, "the session is closed");
        synchronized (session) {
            try {
                switch (httpMethod + " " + graphPath) {
                    case "GET me":
                        return new Response(session.user, null);
                    case "GET me/friends":
                        return new Response(new JSONObject().put("data", session.friends), null);
                    case "POST me/photos":
                    case "POST me/feed":
                        if (!session.permissions.contains("publish_actions")) return new Response(null, "(#200) The user hasn't authorized the application to perform this action");
                        boolean photo = graphPath.endsWith("photos");
                        if (photo ? parameters.getParcelable("picture") == null : parameters.getString("message") == null && parameters.getString("link") == null) {
                            return new Response(null, photo ? "(#324) Requires upload file" : "(#100) Missing message or attachment");
                        }
                        return new Response(new JSONObject().put("id", session.user.getString("id") + "_" + ++session.posts), null);
                }
            } catch (JSONException e) {
                return new Response(null, e.getMessage());
            }
        }
        return new Response(null, "(#803) Unknown path: " + httpMethod + " " + graphPath);
    }
}
