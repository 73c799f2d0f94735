/*
 * Stand-in for the Google account signed in to Play Games on the device: the one place that holds it. Nobody is
 * signed in until the host or a test calls signIn; the Play Games stand-ins (PlayGames and its clients) read it.
 */
package com.google.android.gms.games;

public final class PlayGamesStandIn {
    static String playerId;
    static int sessions;

    /** Signs in the Play Games account with this player ID (as the Play Games app would). */
    public static synchronized void signIn(String playerId) {
        PlayGamesStandIn.playerId = playerId;
    }

    public static synchronized void signOut() {
        playerId = null;
    }

    static synchronized String playerId() { return playerId; }
}
