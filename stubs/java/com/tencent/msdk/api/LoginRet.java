/* Stand-in for Tencent MSDK's LoginRet: the login record (platform 0 when no one is logged in). */
package com.tencent.msdk.api;

import java.util.Vector;

public class LoginRet {
    public int platform;
    public String open_id, pf, pf_key;
    public Vector<TokenRet> token = new Vector<>();
}
