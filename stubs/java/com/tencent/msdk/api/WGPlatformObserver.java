/* Stand-in for Tencent MSDK's WGPlatformObserver, with the one notification the project handles. */
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
    void OnRelationNotify(RelationRet relationRet);
}
