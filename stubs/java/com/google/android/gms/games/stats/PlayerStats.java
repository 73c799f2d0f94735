/* Stand-in for Play Games Services v2's PlayerStats. */
package com.google.android.gms.games.stats;

public interface PlayerStats {
    int getDaysSinceLastPlayed();

    int getNumberOfSessions();
}
