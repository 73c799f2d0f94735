/*
 * Stand-in for the Facebook Android SDK 3.x Session: the logged-in Facebook user is only the one that the host or a
 * test sets with setTestUser (with friends from addTestFriend); with none, there is no active session.
 */
package com.facebook;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    private static Session active;
    final JSONObject user;
    final JSONArray friends = new JSONArray();
    final List<String> permissions = new ArrayList<>(Arrays.asList("public_profile", "user_friends"));
    int posts;

    private Session(JSONObject user) { this.user = user; }

    /** Logs in the Graph user {"id","name"}; null logs out. */
    public static synchronized void setTestUser(String userJson) throws JSONException {
        active = userJson == null ? null : new Session(new JSONObject(userJson));
    }

    public static synchronized void addTestFriend(String friendJson) throws JSONException {
        active.friends.put(new JSONObject(friendJson));
    }

    public static synchronized Session getActiveSession() { return active; }

    public boolean isOpened() { return this == getActiveSession(); }

    /** The user accepts the permission dialog. */
    public synchronized void requestNewPublishPermissions(NewPermissionsRequest request) {
        // Grants every permission at once; the SDK shows a dialog and reports through the
        // session's callback.
        for (String p : request.permissions) if (!permissions.contains(p)) permissions.add(p);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) { this.permissions = permissions; }
    }
}
