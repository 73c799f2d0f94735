/*
 * Stand-in for the Naver login SDK's OAuthLogin: the logged-in Naver user is only the one that the host or a test
 * sets with setTestUser (with none there is no access token). requestApi answers the profile API (v1/nid/me) from
 * that user and blocks like the real one, so it is called off the main thread.
 */
package com.nhn.android.naverlogin;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private static JSONObject user;
    private static String accessToken;

    /** Logs in the Naver user {"id","enc_id","email","nickname","profile_image","gender":"M"|"F"|"U"}; null logs out. */
    public static synchronized void setTestUser(String profileJson) throws JSONException {
        user = profileJson == null ? null : new JSONObject(profileJson);
        accessToken = user == null ? null : UUID.randomUUID().toString();
    }

    public static OAuthLogin getInstance() { return instance; }

    public String getAccessToken(Context context) {
        synchronized (OAuthLogin.class) { return accessToken; }
    }

    public String requestApi(Context context, String accessToken, String url) {
        // Answers from memory without any network call, unlike the Naver SDK's HTTP request.
        JSONObject reply = new JSONObject();
        try {
            synchronized (OAuthLogin.class) {
                if (accessToken == null || !accessToken.equals(OAuthLogin.accessToken)) {
                    reply.put("resultcode", "024").put("message", "Authentication failed");
                } else if (!"https://openapi.naver.com/v1/nid/me".equals(url)) {
                    reply.put("resultcode", "404").put("message", "Not Found");
                } else {
                    reply.put("resultcode", "00").put("message", "success").put("response", user);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }
}
