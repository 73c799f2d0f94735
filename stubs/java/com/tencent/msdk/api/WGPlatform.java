/*
 * Stand-in for Tencent MSDK's WGPlatform (login record, pf, relation queries): the logged-in QQ or WeChat account is
 * only the one that the host or a test sets with setTestLogin (friends from addTestFriend); with none the login
 * record is empty and queries are not sent. Relation answers reach the observer on the main thread.
 */
package com.tencent.msdk.api;

import android.os.Handler;
import android.os.Looper;

import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.consts.TokenType;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;
import java.util.Vector;

public class WGPlatform {
    private static WGPlatformObserver observer;
    private static LoginRet login = new LoginRet();
    private static PersonInfo me;
    private static final Vector<PersonInfo> friends = new Vector<>();

    /** Logs in on a platform (1 WeChat, 2 QQ) as the person {"openId","nickName",...}; platform 0 logs out. */
    public static synchronized void setTestLogin(int platform, String personJson) throws JSONException {
        login = new LoginRet();
        friends.clear();
        me = platform == 0 ? null : new PersonInfo(new JSONObject(personJson));
        if (me == null) return;
        boolean qq = platform == EPlatform.ePlatform_QQ.val();
        login.platform = platform;
        login.open_id = me.openId;
        login.pf = (qq ? "desktop_m_qq" : "desktop_m_wx") + "-00000000-android-00000000-" + (qq ? "qq" : "wx") + "-" + me.openId;
        login.pf_key = hex();
        login.token.add(token(qq ? TokenType.eToken_QQ_Access : TokenType.eToken_WX_Access));
        login.token.add(token(qq ? TokenType.eToken_QQ_Pay : TokenType.eToken_WX_Refresh));
    }

    public static synchronized void addTestFriend(String personJson) throws JSONException {
        friends.add(new PersonInfo(new JSONObject(personJson)));
    }

    private static String hex() { return UUID.randomUUID().toString().replace("-", "").toUpperCase(); }

    private static TokenRet token(int type) {
        TokenRet t = new TokenRet();
        t.type = type;
        t.value = hex();
        // Every token here expires 7200 seconds after login whatever its type, whereas in MSDK a
        // WeChat refresh token lasts far longer than its access token.
        t.expiration = System.currentTimeMillis() / 1000 + 7200;
        return t;
    }

    public static synchronized int WGGetLoginRecord(LoginRet ret) {
        ret.platform = login.platform;
        ret.open_id = login.open_id;
        ret.pf = login.pf;
        ret.pf_key = login.pf_key;
        ret.token = new Vector<>(login.token);
        return ret.platform;
    }

    public static synchronized String WGGetPf(String gameCustomInfo) {
        if (login.pf == null) return "";
        return gameCustomInfo == null || gameCustomInfo.isEmpty() ? login.pf : login.pf + "-" + gameCustomInfo;
    }

    public static synchronized void WGSetObserver(WGPlatformObserver o) { observer = o; }

    public static boolean WGQueryQQMyInfo() { return query(EPlatform.ePlatform_QQ, false); }

    public static boolean WGQueryQQGameFriendsInfo() { return query(EPlatform.ePlatform_QQ, true); }

    public static boolean WGQueryWXMyInfo() { return query(EPlatform.ePlatform_Weixin, false); }

    public static boolean WGQueryWXGameFriendsInfo() { return query(EPlatform.ePlatform_Weixin, true); }

    private static synchronized boolean query(EPlatform platform, boolean ofFriends) {
        if (login.platform != platform.val()) return false;
        RelationRet ret = new RelationRet();
        ret.desc = "success";
        if (ofFriends) ret.persons.addAll(friends);
        else ret.persons.add(me);
        WGPlatformObserver o = observer;
        new Handler(Looper.getMainLooper()).post(() -> { if (o != null) o.OnRelationNotify(ret); });
        return true;
    }
}
