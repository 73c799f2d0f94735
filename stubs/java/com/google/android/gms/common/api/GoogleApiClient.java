/*
 * Stand-in for play-services-base's legacy GoogleApiClient (Play Games v1), which the game's launcher uses for
 * achievements: connected while the Play Games stand-in (PlayGamesStandIn) has a signed-in account.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.PlayGames;

public abstract class GoogleApiClient {
    public abstract boolean isConnected();

    public static final class Builder {
        private final Activity activity;

        public Builder(Context context) {
            activity = context instanceof Activity ? (Activity) context : null;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient() {
                @Override
                public boolean isConnected() {
                    // Needs no connect() call, unlike the real client.
                    return PlayGames.getPlayersClient(activity).getCurrentPlayerId().isSuccessful();
                }
            };
        }
    }
}
