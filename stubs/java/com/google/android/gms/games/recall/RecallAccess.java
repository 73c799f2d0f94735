/* Stand-in for Play Games Services v2's RecallAccess. */
package com.google.android.gms.games.recall;

public interface RecallAccess {
    String getSessionId();
}
