/* Stand-in for Tencent MSDK's RelationRet: the answer of a relation query (flag 0 is success). */
package com.tencent.msdk.remote.api;

import java.util.Vector;

public class RelationRet {
    public int flag;
    public String desc;
    public Vector<PersonInfo> persons = new Vector<>();
}
