/*
 * Stand-in for Play Games v1's Games entry point (play-services-games): Games.Achievements keeps each player's
 * achievement steps and unlocks for the account of PlayGamesStandIn. The achievements screen's intent carries the
 * signed-in player's achievements (extras "playerId", "steps" by achievement id, "unlocked").
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Games {
    private static final Map<String, Bundle> steps = new HashMap<>();
    private static final Map<String, ArrayList<String>> unlocked = new HashMap<>();

    /** The signed-in player; as Play Games does, a call on a client that is not connected throws. */
    private static String player(GoogleApiClient client) {
        String playerId = PlayGamesStandIn.playerId();
        if (!client.isConnected() || playerId == null) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        steps.putIfAbsent(playerId, new Bundle());
        unlocked.putIfAbsent(playerId, new ArrayList<>());
        return playerId;
    }

    public static final Achievements Achievements = new Achievements() {
        @Override
        public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
            Bundle b = steps.get(player(client));
            // Steps grow without cap and never unlock the achievement, unlike Play Games at the
            // total.
            b.putInt(id, b.getInt(id) + numSteps);
        }

        @Override
        public synchronized void unlock(GoogleApiClient client, String id) {
            ArrayList<String> list = unlocked.get(player(client));
            if (!list.contains(id)) list.add(id);
        }

        @Override
        public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
            String playerId = player(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putExtra("playerId", playerId)
                    .putExtra("steps", new Bundle(steps.get(playerId))).putStringArrayListExtra("unlocked", new ArrayList<>(unlocked.get(playerId)));
        }
    };
}
