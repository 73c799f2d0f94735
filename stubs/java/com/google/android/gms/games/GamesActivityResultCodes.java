// Stand-in for Play Games v1's activity result codes (play-services-games): the one the launcher reads.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** The player signed out in a Play Games screen, so the client must connect again. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
