/*
 * Stand-in for the Kakao Game SDK's Kakao API (local user, friends, link messages, story, unregister): the logged-in
 * Kakao user is only the one that the host or a test sets with setTestUser (friends from addTestFriend); with none,
 * every call answers 401. Answers come on the main thread.
 */
package com.kakao.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

public class Kakao {
    private static JSONObject user;
    private static JSONArray friends = new JSONArray();

    /** Logs in the Kakao user {"user_id","nickname","profile_image_url","hashed_talk_user_id",...}; null logs out. */
    public static synchronized void setTestUser(String userJson) throws JSONException {
        user = userJson == null ? null : new JSONObject(userJson);
        friends = new JSONArray();
    }

    public static synchronized void addTestFriend(String friendJson) throws JSONException {
        friends.put(new JSONObject(friendJson));
    }

    public static void localUser(KakaoResponseHandler handler) {
        answer(handler, () -> user);
    }

    public static void friends(KakaoResponseHandler handler) {
        answer(handler, () -> new JSONObject().put("friends_info", friends));
    }

    /**
     * Context, execute URL and meta info are ignored here, while the SDK puts them into the
     * message it sends.
     */
    public static void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId, String executeUrl,
                                       Map<String, String> metaInfo) {
        answer(handler, () -> link(receiverId, templateId));
    }

    public static void sendLinkImageMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId, Bitmap image,
                                            String executeUrl, Map<String, String> metaInfo) {
        answer(handler, () -> {
            if (image == null) throw new IllegalArgumentException("image is null");
            return link(receiverId, templateId);
        });
    }

    /**
     * Nothing is posted here, unlike the SDK, which posts the image and message to the user's
     * story; only a story id is made.
     */
    public static void postStory(Context context, KakaoResponseHandler handler, Bitmap image, String message, String executeUrl) {
        answer(handler, () -> {
            if (image == null) throw new IllegalArgumentException("image is null");
            return new JSONObject().put("story_id", user.getString("user_id") + "." + System.nanoTime());
        });
    }

    public static void unregister(KakaoResponseHandler handler) {
        answer(handler, () -> {
            user = null;
            return new JSONObject();
        });
    }

    private static JSONObject link(String receiverId, String templateId) throws JSONException {
        if (templateId == null || templateId.isEmpty()) throw new IllegalArgumentException("templateId is empty");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject f = friends.getJSONObject(i);
            if (!f.optString("user_id").equals(receiverId)) continue;
            if (f.optBoolean("message_blocked")) throw new IllegalArgumentException("the receiver blocked messages");
            return new JSONObject();
        }
        throw new IllegalArgumentException("the receiver is not a friend");
    }

    private static void answer(KakaoResponseHandler handler, Callable<JSONObject> call) {
        int status;
        JSONObject result;
        synchronized (Kakao.class) {
            try {
                if (user == null) throw new IllegalStateException("not logged in");
                result = call.call();
                status = 0;
            } catch (Exception e) {
                status = e instanceof IllegalStateException ? -401 : -400;
                result = new JSONObject();
                try { result.put("message", e.getMessage()); } catch (JSONException ignored) { }
            }
        }
        int kakaoStatus = status;
        JSONObject r = result;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (kakaoStatus == 0) handler.onComplete(200, 0, r);
            else handler.onError(kakaoStatus == -401 ? 401 : 400, kakaoStatus, r);
        });
    }
}
