/* Stand-in for Play Games Services v2's PlayersClient. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface PlayersClient {
    Task<String> getCurrentPlayerId();
}
