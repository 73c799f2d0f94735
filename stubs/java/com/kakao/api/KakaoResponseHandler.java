/* Stand-in for the Kakao Game SDK's KakaoResponseHandler: the answer of a Kakao API call. */
package com.kakao.api;

import org.json.JSONObject;

public interface KakaoResponseHandler {
    void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
