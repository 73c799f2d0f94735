/* Stand-in for Play Games v1's achievement API (play-services-games), reached as Games.Achievements. */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
    void increment(GoogleApiClient client, String id, int numSteps);

    void unlock(GoogleApiClient client, String id);

    Intent getAchievementsIntent(GoogleApiClient client);
}
