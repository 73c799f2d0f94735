/*
 * Acts as a function object that receives the changed keys and the new and previous auth data
 * maps, and decides when to call PGSGooglePlayGames.updatePlayerIdToRecall. It does nothing while
 * lockUpdatePlayerId is set or while no activity is available. A change of playerID to a different
 * non-empty string triggers an update, unless deviceKey also changed to a new non-empty value; in
 * that case it only clears isUpdatePlayerId. Changes that do not include playerID retry the update
 * with the stored player id while isUpdatePlayerId is false.
 */
package com.zalvovan.pgs

import com.zalvovan.auth.AuthDataManager
import com.zalvovan.core.ActivityManager

internal object PGSGooglePlayGamesAuthDataManagerListener : (Set<String>, Map<String, Any>, Map<String, Any>) -> Unit {
    override fun invoke(keys: Set<String>, changedMap: Map<String, Any>, previousMap: Map<String, Any>) {
        if (PGSGooglePlayGames.lockUpdatePlayerId) {
            return
        }
        val activity = ActivityManager.getInstance().getActivity()
        if (activity != null) {
            if (keys.contains("playerID")) {
                // Missing entries become "", so old "" and new "p1" compare as different and the
                // update goes ahead.
                val oldPlayerId = previousMap["playerID"] ?: ""
                val newPlayerId = changedMap["playerID"] ?: ""
                if (newPlayerId is String && newPlayerId.isNotEmpty()) {
                    // playerIpId old value vs playerId new value가 다를 경우만 업데이트 한다.
                    if (oldPlayerId == newPlayerId) {
                        return
                    }

                    if (keys.contains("deviceKey")) {
                        val oldKey = previousMap["deviceKey"] ?: ""
                        val newKey = changedMap["deviceKey"] ?: ""
                        if (newKey is String && newKey.isNotEmpty()) {
                            // Example: playerID "a" to "b" together with deviceKey "k1" to "k2"
                            // clears the flag and returns with no update. A later change without
                            // playerID then takes the retry branch.
                            if (oldKey != newKey) {
                                // deviceKey가 바뀐 경우 업데이트 플래그를 초기화한다.
                                PGSGooglePlayGames.isUpdatePlayerId = false
                                return
                            }
                        }
                    }

                    // playerId old value vs playerId new value가 다를 경우만 업데이트 한다.
                    PGSGooglePlayGames.updatePlayerIdToRecall(activity, newPlayerId)
                }

            } else if (!PGSGooglePlayGames.isUpdatePlayerId) {
                // The retry reads the stored player id, because the changed keys carry no
                // playerID; a null or empty id stops it.
                val playerId = AuthDataManager.getPlayerID(activity)
                if (playerId == null || playerId.isEmpty()) {
                    return
                }
                PGSGooglePlayGames.updatePlayerIdToRecall(activity, playerId)
            }
        }
    }
}
