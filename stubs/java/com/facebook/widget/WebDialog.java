/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog's game-request dialog: the user ticks every friend of the
 * active Session's test user and sends; with no friends, the user can only cancel.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONArray;

/**
 * Unlike the SDK's WebDialog, which is an Android Dialog, this class extends nothing, so show
 * opens no window.
 */
public class WebDialog {
    public interface OnCompleteListener { void onComplete(Bundle values, FacebookException error); }

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        if (parameters.getString("message", "").isEmpty()) {
            listener.onComplete(null, new FacebookException("a message is required"));
            return;
        }
        new Request(session, "me/friends", null, HttpMethod.GET, response -> {
            JSONArray friends = response.getGraphObject() == null ? new JSONArray() : response.getGraphObject().optJSONArray("data");
            if (response.getError() != null || friends.length() == 0) {
                listener.onComplete(null, new FacebookException(response.getError() != null ? response.getError() : "User canceled request"));
                return;
            }
            Bundle values = new Bundle();
            values.putString("request", String.valueOf(System.nanoTime()));
            for (int i = 0; i < friends.length(); i++) values.putString("to[" + i + "]", friends.optJSONObject(i).optString("id"));
            listener.onComplete(values, null);
        }).executeAsync();
    }

    public static class RequestsDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The context is ignored here, while the SDK builder uses it to create the dialog.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() { return new WebDialog(session, parameters, listener); }
    }
}
