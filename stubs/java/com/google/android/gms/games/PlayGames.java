/* Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2) PlayGames and the clients the
   project calls; they answer for the account of PlayGamesStandIn. */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class PlayGames {
    private static <T> Task<T> notSignedIn() {
        return Tasks.forException(new IllegalStateException("Play Games: no signed-in player"));
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> signIn() {
                boolean signedIn = PlayGamesStandIn.playerId() != null;
                if (signedIn) {
                    synchronized (PlayGamesStandIn.class) { PlayGamesStandIn.sessions++; }
                }
                return Tasks.forResult(new AuthenticationResult(signedIn));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                if (PlayGamesStandIn.playerId() == null) return notSignedIn();
                if (serverClientId == null || serverClientId.isEmpty()) return Tasks.forException(new IllegalArgumentException("serverClientId is empty"));
                return Tasks.forResult("4/" + UUID.randomUUID());
            }
        };
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return () -> PlayGamesStandIn.playerId() == null ? notSignedIn() : Tasks.forResult(PlayGamesStandIn.playerId());
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity activity) {
        // The forceReload flag is ignored here, while the real client uses it to skip its cached
        // stats.
        return forceReload -> {
            if (PlayGamesStandIn.playerId() == null) return notSignedIn();
            int sessions = PlayGamesStandIn.sessions;
            PlayerStats stats = new PlayerStats() {
                // Days since last played is fixed at 0 here instead of coming from the player's
                // history.
                @Override public int getDaysSinceLastPlayed() { return 0; }
                @Override public int getNumberOfSessions() { return sessions; }
            };
            return Tasks.forResult(new AnnotatedData<>(stats));
        };
    }

    /** The recall session ID names the signed-in player, so the game's server (the server stand-in) can look it up. */
    public static RecallClient getRecallClient(Activity activity) {
        return () -> {
            String playerId = PlayGamesStandIn.playerId();
            if (playerId == null) return notSignedIn();
            String sessionId = playerId + ":" + UUID.randomUUID();
            return Tasks.forResult((RecallAccess) () -> sessionId);
        };
    }
}
