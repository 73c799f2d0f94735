/* Stand-in for Tencent MSDK's PersonInfo: a QQ or WeChat user's relation info, read from JSON of the same names. */
package com.tencent.msdk.remote.api;

import org.json.JSONObject;

/**
 * Absent keys give null strings, except openId (optString's default); the number fields give zero
 * and isFriend false.
 */
public class PersonInfo {
    public String openId, nickName, gender, pictureSmall, pictureMiddle, pictureLarge, province, city, gpsCity, lang, country;
    public float distance;
    public boolean isFriend;
    public long timestamp;

    public PersonInfo(JSONObject o) {
        openId = o.optString("openId");
        nickName = o.optString("nickName", null);
        gender = o.optString("gender", null);
        pictureSmall = o.optString("pictureSmall", null);
        pictureMiddle = o.optString("pictureMiddle", null);
        pictureLarge = o.optString("pictureLarge", null);
        province = o.optString("province", null);
        city = o.optString("city", null);
        gpsCity = o.optString("gpsCity", null);
        lang = o.optString("lang", null);
        country = o.optString("country", null);
        distance = (float) o.optDouble("distance", 0);
        isFriend = o.optBoolean("isFriend");
        timestamp = o.optLong("timestamp");
    }
}
