/* Stand-in for Tencent MSDK's TokenType: the kinds of TokenRet in a LoginRet. */
package com.tencent.msdk.consts;

public class TokenType {
    public static final int eToken_QQ_Access = 1, eToken_QQ_Pay = 2, eToken_WX_Access = 3, eToken_WX_Refresh = 5;
}
