/* Stand-in for Tencent MSDK's TokenRet: one token of a login. */
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value;
    public long expiration;
}
