/*
 * Runs the account-linking flows that tie an external channel credential (a channel code, a
 * channel key and a user ID) to a player, and reports every outcome through listener callbacks.
 * Each public entry point checks its inputs and the stored session values, then calls
 * fetchLinkedState to classify the credential as a LinkedState. From that state it either reports
 * at once, links the channel to the current player, or switches to another player by chaining link
 * and signIn. The session values read from and written to AuthDataManager act as shared state
 * between these flows: a successful flow changes what a later fetchLinkedState call sees. Every
 * listener call goes through apiCallback, so results reach callers later on the main thread and
 * never inside the public call itself.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionNetwork
import com.zalvovan.util.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.Locale
import java.util.UUID

/**
 * Holds no fields, so every value a flow needs comes from its arguments, Configuration or
 * AuthDataManager. Nested callbacks carry the state from one network step to the next.
 */
class Auth {

    /**
     * Receives the outcome of linkWithCredential exactly once per call, always on the main thread.
     */
    interface LinkListener {
        fun onLink(result: Result)
    }

    /**
     * Receives the outcome of loadWithCredential exactly once per call, always on the main thread.
     * It may fire only after an advertising ID lookup and two network calls have finished.
     */
    interface LoadListener {
        fun onLoad(result: Result)
    }

    /**
     * linkedState is NONE and player is null for every argument failure and lookup failure. On
     * success, player carries the data fetchLinkedState built for that state.
     */
    interface FetchLinkedStateListener {
        fun onFetch(result: Result, linkedState: LinkedState, player: Player?)
    }

    /**
     * Binds the credential's channel to the player already signed in on this device, and never
     * switches players. Argument and session checks run in a fixed order, and only the first
     * failure is reported. The detail codes in the -2002xxx range mark which check failed.
     */
    fun linkWithCredential(context: Context, credential: Credential, listener: LinkListener) {
        val methodName = "Auth.linkWithCredential"

        // Logs the call and its parameters before any check runs, so failed calls are traced too.
        apiCall(
            methodName,
            "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener"
        )

        // Each failed check posts its result and returns, so later checks and the network lookup
        // never run with a bad value.
        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(
                1048578,
                -2002101,
                "credential.channelCode must be greater than or equal to 0."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        val channelKey = credential.channelKey
        if (channelKey.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2002102,
                "credential.channelKey is null or empty."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        val userID = credential.userID
        if (userID.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2002103,
                "credential.userID is null or empty."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        // The auth parameters are read before the session checks. They are used only if the flow
        // reaches link, which turns each value into a string.
        val authParams = credential.authParams.toMap()

        // The game code comes from Configuration and not from the credential. The message points
        // callers to createSession as the step that must come first.
        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2002004,
                "gameCode is null or empty. try again after createSession."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        // The player ID, device key and game token are read from the stored session in this order.
        // Any of them being null or blank stops the flow before the network is touched.
        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2002001,
                "playerID is null or empty. try again after createSession."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        val deviceKey = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2002002,
                "deviceKey is null or empty. try again after signIn."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2002003,
                "gameToken is null or empty. try again after signIn."
            )
            apiCallback(methodName, result) { listener.onLink(result) }
            return
        }

        // The completion runs only after fetchLinkedState finishes, which may be a network round
        // trip or an immediate local match. All later steps in this method run inside it.
        fetchLinkedState(
            context,
            gameCode,
            playerID,
            gameToken,
            channelCode,
            channelKey,
            userID
        ) { fetchResult, linkedState, player ->
            Log.d(
                "Auth.loadWithCredential",
                "fetchResult: $fetchResult, linkedState: $linkedState, player: $player"
            )
            // A lookup failure with detail -201 is re-coded as -2002201 with the same message. Any
            // other failure result is passed through unchanged.
            if (!fetchResult.isSuccess) {
                if (fetchResult.detailCode == -201) {
                    val result = Result(
                        1048579,
                        -2002201,
                        fetchResult.message
                    )
                    apiCallback(methodName, result) { listener.onLink(result) }
                } else {
                    apiCallback(methodName, fetchResult) { listener.onLink(fetchResult) }
                }
            } else {
                // Only LINK_CURRENT_PLAYER leads to a network link. LOAD_NEW_PLAYER,
                // LOAD_EXIST_PLAYER and NONE fall into the else branch, because this flow never
                // changes the signed-in player.
                when (linkedState) {
                    LinkedState.LINK_CURRENT_PLAYER -> {
                        // The Android ID is sent along as nmDeviceKey. It may be null, and link
                        // accepts that.
                        val nmDeviceKey = getAndroidID(context)

                        // The stored player ID is passed as both the acting player and the target
                        // player, which binds the channel to the current player itself.
                        link(
                            gameCode,
                            playerID,
                            deviceKey,
                            gameToken,
                            playerID,
                            channelCode,
                            authParams,
                            nmDeviceKey
                        ) { linkResult ->
                            // fetchResult : isSuccess
                            if (!linkResult.isSuccess) {
                                if (linkResult.detailCode == -201) {
                                    val result = Result(
                                        1048579,
                                        -2002201,
                                        linkResult.message
                                    )
                                    apiCallback(methodName, result) {
                                        listener.onLink(result)
                                    }
                                } else {
                                    apiCallback(methodName, linkResult) {
                                        listener.onLink(linkResult)
                                    }
                                }
                            } else {
                                // Recording the channel key and user ID locally on success lets a
                                // later fetchLinkedState with the same credential match locally
                                // and return PRESERVE_CURRENT_PLAYER without a network lookup.
                                AuthDataManager.addConnectedChannelsByAuthServer(
                                    context,
                                    channelKey,
                                    userID
                                )
                                // Session event 4 is sent only on this successful-link path, after
                                // the local record has been updated.
                                AuthDataManager.sendSessionEvent(4)

                                apiCallback(methodName, linkResult) {
                                    listener.onLink(linkResult)
                                }
                            }
                        }
                    }
                    // The channel already belongs to this player, so the call succeeds with no
                    // network write. The state name is put in the message.
                    LinkedState.PRESERVE_CURRENT_PLAYER -> {
                        val result = Result(0, "Success : ${linkedState.name}")
                        apiCallback(methodName, result) { listener.onLink(result) }
                    }
                    else -> {
                        // Example: a credential already bound on the server to another player
                        // yields LOAD_EXIST_PLAYER. That state lands here and is reported as
                        // -2002203 with the state name.
                        val result =
                            Result(
                                1048577,
                                -2002203,
                                "Unable to link to current player. : ${linkedState.name}"
                            )
                        apiCallback(methodName, result) { listener.onLink(result) }
                    }
                }
            }
        }
    }

    /**
     * Makes the player bound to the credential the current player on this device. Depending on the
     * lookup, it may create a new player or sign in as an existing one. The checks match
     * linkWithCredential's but use -2003xxx detail codes, and the outcome reaches the
     * LoadListener.
     */
    fun loadWithCredential(context: Context, credential: Credential, listener: LoadListener) {
        val methodName = "Auth.loadWithCredential"

        apiCall(
            methodName,
            "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener"
        )

        // The same validation order as linkWithCredential, so a caller can map the last digits of
        // each -2003xxx code to the matching -2002xxx check.
        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(
                1048578,
                -2003101,
                "credential.channelCode must be greater than or equal to 0."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        val channelKey = credential.channelKey
        if (channelKey.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2003102,
                "credential.channelKey is null or empty."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        val userID = credential.userID
        if (userID.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2003103,
                "credential.userID is null or empty."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        val authParams = credential.authParams.toMap()

        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2003004,
                "gameCode is null or empty. try again after createSession."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2003001,
                "playerID is null or empty. try again after createSession."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        val deviceKey = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2003002,
                "deviceKey is null or empty. try again after signIn."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2003003,
                "gameToken is null or empty. try again after signIn."
            )
            apiCallback(methodName, result) { listener.onLoad(result) }
            return
        }

        // Classifies the credential before any write. The branch taken below depends entirely on
        // the LinkedState returned here.
        fetchLinkedState(
            context,
            gameCode,
            playerID,
            gameToken,
            channelCode,
            channelKey,
            userID
        ) { fetchResult, linkedState, player ->
            Log.d(
                "Auth.loadWithCredential",
                "fetchResult: $fetchResult, linkedState: $linkedState, player: $player"
            )
            if (!fetchResult.isSuccess) {
                if (fetchResult.detailCode == -201) {
                    val result = Result(
                        1048579,
                        -2003201,
                        fetchResult.message
                    )
                    apiCallback(methodName, result) { listener.onLoad(result) }
                } else {
                    apiCallback(methodName, fetchResult) { listener.onLoad(fetchResult) }
                }
            } else {
                // LOAD_NEW_PLAYER and LOAD_EXIST_PLAYER switch the stored player.
                // PRESERVE_CURRENT_PLAYER succeeds without changes. Every other state, including
                // LINK_CURRENT_PLAYER, is reported as -2003203.
                when (linkedState) {
                    // This state comes up when the server knows no player for this channel user,
                    // while this device already records a different user ID for the same channel
                    // key. A fresh player is created, so the existing binding on the current
                    // player is left alone.
                    LinkedState.LOAD_NEW_PLAYER -> {
                        // The advertising ID is fetched first because signIn sends it. It may
                        // arrive as null, and signIn accepts a null value.
                        Utils.getAdvertisingId(
                            context,
                            object : Utils.AdvertisingIdCallback {
                                override fun onReceived(advertisingID: String?) {
                                    // Sign in as a newly created player, then link the channel to it
                                    val newPlayerID = UUID.randomUUID().toString()
                                    // Both the new player ID and its device key are random UUID
                                    // strings made on the device, so the sign-in below registers
                                    // them as a new identity.
                                    val newDeviceKey = UUID.randomUUID().toString()
                                    val nmDeviceKey = getAndroidID(context)
                                    // The country comes from the default locale. It can be an
                                    // empty string when the locale has no region.
                                    val countryCode = Locale.getDefault().country

                                    // Inside this lambda, gameToken and player are the sign-in
                                    // reply's values and hide the outer gameToken and the fetched
                                    // Player. player here is the reply's JSON player object.
                                    signIn(
                                        gameCode,
                                        newPlayerID,
                                        newDeviceKey,
                                        nmDeviceKey,
                                        countryCode,
                                        advertisingID
                                    ) { signInResult, gameToken, player, cipherKeyList ->
                                        Log.d("Auth.loadWithCredential", "signInResult: $signInResult")

                                        // Maps signIn's detail codes to this method's range: -201,
                                        // -206, -205 and -204 become -2003201, -2003206, -2003205
                                        // and -2003204. Any other failure passes through
                                        // unchanged.
                                        if (!signInResult.isSuccess) {
                                            val result = when (signInResult.detailCode) {
                                                -201 -> Result(1048579, -2003201, signInResult.message)
                                                -206 -> Result(1048577, -2003206, signInResult.message)
                                                -205 -> Result(1048577, -2003205, signInResult.message)
                                                -204 -> Result(1048579, -2003204, signInResult.message)
                                                else -> signInResult
                                            }
                                            apiCallback(methodName, result) { listener.onLoad(result) }
                                            // On failure signIn supplies an empty token and an
                                            // empty JSON object, so the flow must stop here before
                                            // link would use them.
                                            return@signIn
                                        }

                                        // Uses the token just issued to the new player, with the
                                        // new player as both actor and target. This binds the
                                        // channel to the new player and not to the old one.
                                        link(
                                            gameCode,
                                            newPlayerID,
                                            newDeviceKey,
                                            gameToken,
                                            newPlayerID,
                                            channelCode,
                                            authParams,
                                            nmDeviceKey
                                        ) { linkResult ->
                                            Log.d("Auth.loadWithCredential", "linkResult: $linkResult")

                                            if (!linkResult.isSuccess) {
                                                if (linkResult.detailCode == -201) {
                                                    val result = Result(
                                                        1048579,
                                                        -2003201,
                                                        linkResult.message
                                                    )
                                                    apiCallback(methodName, result) { listener.onLoad(result) }
                                                } else {
                                                    apiCallback(methodName, linkResult) {
                                                        listener.onLoad(linkResult)
                                                    }
                                                }
                                            } else {
                                                // The cast holds because
                                                // makeConnectedChannelsFromPlayer builds a HashMap.
                                                // The server's channel list is then extended with
                                                // the channel just linked.
                                                val connectedChannels =
                                                    makeConnectedChannelsFromPlayer(player) as MutableMap<String, String>
                                                // Adding the pair locally means a repeat lookup with
                                                // this credential matches in fetchLinkedState
                                                // without going to the server.
                                                connectedChannels[channelKey] = userID
                                                // Hands the new identity to AuthDataManager in one
                                                // map, replacing the player ID, device key and token
                                                // together. worldID is set to null, because a world
                                                // choice made for the previous player does not apply
                                                // to this one.
                                                AuthDataManager.set(
                                                    context,
                                                    mapOf(
                                                        "playerID" to newPlayerID,
                                                        "deviceKey" to newDeviceKey,
                                                        "region" to player.optNullableString("gameRegion"),
                                                        "joinedCountryCode" to player.optNullableString("joinedCountryCode"),
                                                        "gameToken" to gameToken,
                                                        "cipherKeyList" to cipherKeyList,
                                                        "connectedChannelsByAuthServer" to connectedChannels,
                                                        "worldID" to null
                                                    )
                                                )
                                                // Session event 2 is sent only on this new-player
                                                // path, after the new session values have been set.
                                                AuthDataManager.sendSessionEvent(2)

                                                apiCallback(methodName, linkResult) {
                                                    listener.onLoad(linkResult)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                    // The server reports the channel as bound to another existing player. The
                    // current player's session performs the link request, and the target is the
                    // found player.
                    LinkedState.LOAD_EXIST_PLAYER -> {
                        val nmDeviceKey = getAndroidID(context)

                        // If the fetched Player or its ID is null, the target passed is an empty
                        // string.
                        link(
                            gameCode,
                            playerID,
                            deviceKey,
                            gameToken,
                            player?.playerID ?: "",
                            channelCode,
                            authParams,
                            nmDeviceKey
                        ) { linkResult ->
                            Log.d("Auth.loadWithCredential", "linkResult: $linkResult")

                            if (!linkResult.isSuccess) {
                                if (linkResult.detailCode == -201) {
                                    val result = Result(
                                        1048579,
                                        -2003201,
                                        linkResult.message
                                    )
                                    apiCallback(methodName, result) { listener.onLoad(result) }
                                } else {
                                    apiCallback(methodName, linkResult) {
                                        listener.onLoad(
                                            linkResult
                                        )
                                    }
                                }
                            } else {
                                // The found player's ID becomes the signed-in player if the
                                // sign-in below succeeds. The device key stays as the current one.
                                val newPlayerID = player?.playerID ?: ""
                                Utils.getAdvertisingId(
                                    context,
                                    object : Utils.AdvertisingIdCallback {
                                        override fun onReceived(advertisingID: String?) {
                                            val countryCode = Locale.getDefault().country

                                            // Signs in as the found player using this device's
                                            // existing device key. The lambda's gameToken and
                                            // player again hide the outer values.
                                            signIn(
                                                gameCode,
                                                newPlayerID,
                                                deviceKey,
                                                nmDeviceKey,
                                                countryCode,
                                                advertisingID
                                            ) { signInResult, gameToken, player, cipherKeyList ->
                                                Log.d("Auth.loadWithCredential", "signInResult: $signInResult")

                                                if (!signInResult.isSuccess) {
                                                    val result = when (signInResult.detailCode) {
                                                        -201 -> Result(1048579, -2003201, signInResult.message)
                                                        -206 -> Result(1048577, -2003206, signInResult.message)
                                                        -205 -> Result(1048577, -2003205, signInResult.message)
                                                        -204 -> Result(1048579, -2003204, signInResult.message)
                                                        else -> signInResult
                                                    }
                                                    apiCallback(methodName, result) { listener.onLoad(result) }
                                                    return@signIn
                                                }

                                                // deviceKey is left out of this map because the
                                                // sign-in reused the stored one. The connected
                                                // channels are rebuilt only from the server's player
                                                // object. Terms of service are marked as shown.
                                                AuthDataManager.set(
                                                    context,
                                                    mapOf(
                                                        "playerID" to newPlayerID,
                                                        "region" to player.optNullableString("gameRegion"),
                                                        "joinedCountryCode" to player.optNullableString("joinedCountryCode"),
                                                        "gameToken" to gameToken,
                                                        "cipherKeyList" to cipherKeyList,
                                                        "connectedChannelsByAuthServer" to makeConnectedChannelsFromPlayer(player),
                                                        "worldID" to null,
                                                        "shownTermsOfService" to "TRUE"
                                                    )
                                                )
                                                // Two session events are sent in this order, 1 then
                                                // 3, only on this path and only after the new values
                                                // are set.
                                                AuthDataManager.sendSessionEvent(1)
                                                AuthDataManager.sendSessionEvent(3)

                                                apiCallback(methodName, linkResult) {
                                                    listener.onLoad(linkResult)
                                                }
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                    // PRESERVE_CURRENT_PLAYER means the credential already belongs to the current
                    // player. The call succeeds and nothing is written.
                    LinkedState.PRESERVE_CURRENT_PLAYER -> {
                        val result = Result(0, "Success : ${linkedState.name}")
                        apiCallback(methodName, result) { listener.onLoad(result) }
                    }
                    else -> {
                        // Example: LINK_CURRENT_PLAYER, meaning the channel is unbound and this
                        // device has no other user for the key, is not handled by this flow. It is
                        // reported as -2003203 with the state name.
                        val result =
                            Result(
                                1048577,
                                -2003203,
                                "Unable to load player. : ${linkedState.name}"
                            )
                        apiCallback(methodName, result) { listener.onLoad(result) }
                    }
                }
            }
        }
    }

    /**
     * Read-only probe of the credential's LinkedState, using the same checks as the other entry
     * points with -2001xxx codes. It never links or signs in. The caller receives the state and
     * the Player and decides what to do.
     */
    fun fetchLinkedStateWithCredential(
        context: Context,
        credential: Credential,
        listener: FetchLinkedStateListener
    ) {
        val methodName = "Auth.fetchLinkedStateWithCredential"

        apiCall(
            methodName,
            "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener"
        )

        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(
                1048578,
                -2001101,
                "credential.channelCode must be greater than or equal to 0."
            )
            // Argument and session failures always report NONE with a null player, so callers can
            // tell them apart from a real lookup result.
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        val channelKey = credential.channelKey
        if (channelKey.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2001102,
                "credential.channelKey is null or empty."
            )
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        val channelID = credential.userID
        if (channelID.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2001103,
                "credential.userID is null or empty."
            )
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2001004,
                "gameCode is null or empty. try again after createSession."
            )
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2001001,
                "playerID is null or empty. try again after createSession."
            )
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        val deviceKey = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2001002,
                "deviceKey is null or empty. try again after signIn."
            )
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(
                1048578,
                -2001003,
                "gameToken is null or empty. try again after signIn."
            )
            apiCallback(methodName, result) { listener.onFetch(result, LinkedState.NONE, null) }
            return
        }

        fetchLinkedState(
            context,
            gameCode,
            playerID,
            gameToken,
            channelCode,
            channelKey,
            channelID
        ) { fetchResult, linkedState, player ->
            Log.d(
                "Auth.loadWithCredential",
                "fetchResult: $fetchResult, linkedState: $linkedState, player: $player"
            )
            // Unlike the other flows, success and failure both go to the listener with the
            // lookup's state and player. Only detail -201 is re-coded, as -2001201.
            if (fetchResult.detailCode == -201) {
                val result = Result(
                    1048579,
                    -2001201,
                    fetchResult.message
                )
                apiCallback(methodName, result) { listener.onFetch(result, linkedState, player) }
            } else {
                apiCallback(methodName, fetchResult) {
                    listener.onFetch(
                        fetchResult,
                        linkedState,
                        player
                    )
                }
            }
        }
    }

    /**
     * Returns at once, with no network call and no listener. It builds a Player from whatever the
     * stored session holds, so any field may be null before sign-in.
     */
    fun getCurrentPlayer(context: Context): Player {
        val methodName = "Auth.getCurrentPlayer"

        apiCall(
            methodName,
            "Parameters\ncontext : $context"
        )

        // The device key and cipher keys are stored by the flows but are not included in this
        // Player.
        val player = Player(
            playerID = AuthDataManager.getPlayerID(context),
            gameToken = AuthDataManager.getGameToken(context),
            region = AuthDataManager.getRegion(context),
            joinedCountryCode = AuthDataManager.getJoinedCountryCode(context),
            connectedChannelsByAuthServer = AuthDataManager.getConnectedChannelsByAuthServer(context)
        )

        // Logs the returned value through the same logging path as the asynchronous results.
        apiReturn(methodName, player.toString())

        return player
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application context. The result can be null,
     * and callers pass it on as nmDeviceKey without checking.
     */
    internal fun getAndroidID(context: Context): String? {
        return Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    /**
     * Pulls channel bindings out of a server player object: every key containing "Key"
     * (case-sensitive) except deviceKey, whose value is non-blank. Example: keys playerId,
     * deviceKey, aKey and bKey with values p, d, u1 and an empty string give a map holding only
     * aKey mapped to u1.
     */
    internal fun makeConnectedChannelsFromPlayer(player: JSONObject): Map<String, String> {
        val connectedChannels = HashMap<String, String>()
        for (key in player.keys()) {
            if (key.isNullOrBlank()) {
                continue
            }

            // A key qualifies by containing "Key", so a key like "channelKeyExtra" is taken too,
            // while "key" in lower case is not.
            if (key.contains("Key")) {
                if (key != "deviceKey") {
                    val channelID = player.getString(key)
                    // Blank values are skipped, so a channel whose ID is empty is not recorded.
                    if (channelID.isNullOrBlank()) {
                        continue
                    }
                    try {
                        connectedChannels[key] = channelID
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return connectedChannels
    }

    /**
     * Returns the user ID stored locally for this channel key. It gives null when no map is stored
     * or the key is absent.
     */
    private fun getLinkedChannelID(context: Context, channelKey: String): String? {
        val connectedChannelsByAuthServer =
            AuthDataManager.getConnectedChannelsByAuthServer(context)
        if (connectedChannelsByAuthServer != null) {
            if (connectedChannelsByAuthServer.containsKey(channelKey)) {
                return connectedChannelsByAuthServer[channelKey]
            }
        }

        return null
    }

    /**
     * Reads the found player out of a successful channel lookup. Missing resultData, playerId or
     * gameRegion throws JSONException, which fetchLinkedState turns into detail -201. A missing
     * joinedCountryCode becomes an empty string.
     */
    internal fun parseChannelData(jsonObject: JSONObject): Triple<String, String, String> {
        val resultData = jsonObject.getJSONObject("resultData")
        val playerID = resultData.getString("playerId")
        val gameRegion = resultData.getString("gameRegion")
        val joinedCountryCode = resultData.optString("joinedCountryCode", "")

        return Triple(playerID, gameRegion, joinedCountryCode)
    }

    /**
     * Differs from optString by giving null, not an empty string, when the field is absent or JSON
     * null. The stored session can then keep null for missing region and country values.
     */
    internal fun JSONObject.optNullableString(name: String): String? {
        if (has(name) && !isNull(name)) {
            return getString(name)
        }

        return null
    }

    /**
     * Decides the LinkedState for a credential and calls completion exactly once. A local match
     * skips the network. Otherwise the server's channel lookup result is combined with the local
     * record to pick PRESERVE, LOAD_EXIST, LOAD_NEW or LINK, or NONE on error.
     */
    private fun fetchLinkedState(
        context: Context,
        gameCode: String,
        playerID: String,
        gameToken: String,
        channelCode: Int,
        channelKey: String,
        channelID: String,
        completion: (Result, LinkedState, Player?) -> Unit
    ) {
        // The local channel ID, region and joined country are read up front, so every branch below
        // uses the same values for building the current Player.
        val linkedChannelID = getLinkedChannelID(context, channelKey)
        val region = AuthDataManager.getRegion(context)
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)

        // Because channelID has been checked as non-blank by every caller, a null local entry
        // never matches here. Only a stored binding to this exact user ID succeeds without a
        // lookup.
        if (linkedChannelID == channelID) {
            completion(
                Result(0, "Success"),
                LinkedState.PRESERVE_CURRENT_PLAYER,
                Player(
                    playerID = playerID,
                    gameToken = gameToken,
                    region = region,
                    joinedCountryCode = joinedCountryCode,
                    connectedChannelsByAuthServer = AuthDataManager.getConnectedChannelsByAuthServer(
                        context
                    )
                )
            )
        } else {
            // The path is built only so error messages can name the request that failed.
            val channelGetPath = ChannelNetwork.makeChannelGetPath(channelCode, channelKey)
            // The lookup runs on the auth gateway using the current player's token. The reply's
            // errorCode, not the transport result alone, decides the outcome.
            ChannelNetwork.getChannel(
                PlatformDetails.gatewayUrlAuth,
                gameCode,
                playerID,
                gameToken,
                channelCode,
                channelID
            ) { getResult, getReply ->
                if (!getResult.isSuccess && getResult.code != 65538) {
                    // A non-success result whose code is not 65538 is treated as a transport
                    // failure. The remote errorCode is not read, and the HTTP status and path are
                    // added to the message.
                    completion(
                        Result(
                            1048580,
                            getResult.detailCode,
                            "${getResult.message} : ${getResult.httpStatusCode} ($channelGetPath)"
                        ), LinkedState.NONE, null
                    )
                    return@getChannel
                }

                try {
                    // A reply with no errorCode defaults to -1 and is reported with the transport
                    // result's detail code.
                    val errorCode = getReply.optInt("errorCode", -1)
                    if (errorCode == -1) {
                        completion(
                            Result(
                                1048579,
                                getResult.detailCode,
                                "${getResult.message} : ${getResult.httpStatusCode} ($channelGetPath)"
                            ), LinkedState.NONE, null
                        )
                        return@getChannel
                    }

                    // These hold the server's view of the player. They are set only when errorCode
                    // is 0.
                    var playerFound = false
                    var lookupPlayerID: String? = null
                    var lookupRegion: String? = null
                    var lookupJoinedCountryCode: String? = null

                    // 0 means a player holds this channel, and 404 means none does. Any other code
                    // is a server error passed through as the detail code.
                    when (errorCode) {
                        0 -> {
                            val channelPlayer = parseChannelData(getReply)
                            lookupPlayerID = channelPlayer.first
                            lookupRegion = channelPlayer.second
                            lookupJoinedCountryCode = channelPlayer.third
                            playerFound = true
                        }
                        // 404 is treated as a normal answer and not an error: it leads on to
                        // choosing between LOAD_NEW_PLAYER and LINK_CURRENT_PLAYER.
                        404 -> {
                            playerFound = false
                        }
                        else -> {
                            // The server's errorMessage is copied into the result, along with the
                            // code and the path, for diagnosis.
                            val errorMessage = getReply.optString("errorMessage")
                            completion(
                                Result(
                                    1048579,
                                    errorCode,
                                    "errorCode : $errorCode, errorMessage : $errorMessage ($channelGetPath)"
                                ), LinkedState.NONE, null
                            )
                            return@getChannel
                        }
                    }

                    // A found player that matches the current one means the server already binds
                    // the channel to this player, even if the local record did not show it.
                    if (playerFound) {
                        // The comparison uses the stored player ID passed in, not anything the
                        // server returned for the current player.
                        val isCurrentPlayer = lookupPlayerID == playerID
                        if (isCurrentPlayer) {
                            completion(
                                Result(0, "Success"),
                                LinkedState.PRESERVE_CURRENT_PLAYER,
                                Player(
                                    playerID = playerID,
                                    gameToken = gameToken,
                                    region = region,
                                    joinedCountryCode = joinedCountryCode,
                                    connectedChannelsByAuthServer = AuthDataManager.getConnectedChannelsByAuthServer(
                                        context
                                    )
                                )
                            )
                        } else {
                            completion(
                                Result(0, "Success"),
                                LinkedState.LOAD_EXIST_PLAYER,
                                Player(
                                    playerID = lookupPlayerID,
                                    gameToken = null,
                                    region = lookupRegion,
                                    joinedCountryCode = lookupJoinedCountryCode,
                                    connectedChannelsByAuthServer = null
                                )
                            )
                        }
                    } else {
                        // Example: the local map holds aKey mapped to U1, the credential is aKey
                        // with U2, and the server answers 404. The local ID is not null, so the
                        // result is LOAD_NEW_PLAYER. With no local aKey entry, it is
                        // LINK_CURRENT_PLAYER.
                        val hasConnectedChannel = linkedChannelID != null
                        if (hasConnectedChannel) {
                            completion(
                                Result(0, "Success"),
                                LinkedState.LOAD_NEW_PLAYER,
                                Player(
                                    playerID = null,
                                    gameToken = null,
                                    region = null,
                                    joinedCountryCode = null,
                                    connectedChannelsByAuthServer = null
                                )
                            )
                        } else {
                            // The channel is unbound on the server and this device records no
                            // other user for it, so the current player can take it. Its stored
                            // data is returned.
                            completion(
                                Result(0, "Success"),
                                LinkedState.LINK_CURRENT_PLAYER,
                                Player(
                                    playerID = playerID,
                                    gameToken = gameToken,
                                    region = region,
                                    joinedCountryCode = joinedCountryCode,
                                    connectedChannelsByAuthServer = AuthDataManager.getConnectedChannelsByAuthServer(
                                        context
                                    )
                                )
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // Any JSON parsing failure in the reply, including in parseChannelData, ends
                    // as detail -201 with state NONE. Callers re-code -201 into their own ranges.
                    e.printStackTrace()
                    completion(
                        Result(
                            1048579,
                            -201,
                            "${e.message} ($channelGetPath)"
                        ), LinkedState.NONE, null
                    )
                }
            }
        }
    }

    /**
     * Sends the channel-set request on the auth gateway. playerID, deviceKey and gameToken
     * identify the caller, and targetPlayerID is the player the channel should belong to. The
     * callback gets a Success result only when the reply's errorCode is 0.
     */
    internal fun link(
        gameCode: String,
        playerID: String,
        deviceKey: String,
        gameToken: String,
        targetPlayerID: String,
        channelCode: Int,
        authParams: Map<String, Any>,
        nmDeviceKey: String?,
        callback: (Result) -> Unit
    ) {
        // Every auth parameter is sent as the string form of its value, for example the number 12
        // becomes "12".
        val payloads = HashMap<String, String>()
        for ((key, value) in authParams) {
            payloads[key] = value.toString()
        }

        // The path is used only inside error messages.
        val channelSetPath = ChannelNetwork.makeChannelSetPath(playerID, channelCode)
        // nmDeviceKey may be null and is passed through as is.
        ChannelNetwork.setChannel(
            PlatformDetails.gatewayUrlAuth,
            gameCode,
            playerID,
            deviceKey,
            gameToken,
            channelCode,
            targetPlayerID,
            nmDeviceKey,
            payloads
        ) { setResult, setReply ->
            if (!setResult.isSuccess && setResult.code != 65538) {
                // As in the lookup, a transport failure not coded 65538 skips the reply body and
                // reports the HTTP status with the path.
                callback(
                    Result(
                        1048580,
                        setResult.detailCode,
                        "${setResult.message} : ${setResult.httpStatusCode} ($channelSetPath)"
                    )
                )
                return@setChannel
            }

            // As in the lookup, a missing errorCode defaults to -1 and gets the transport-style error.
            val errorCode = setReply.optInt("errorCode", -1)
            when (errorCode) {
                0 -> callback(Result(0, "Success"))
                -1 -> callback(
                    Result(
                        1048579,
                        setResult.detailCode,
                        "${setResult.message} : ${setResult.httpStatusCode} ($channelSetPath)"
                    )
                )
                else -> {
                    // A non-zero, non-missing errorCode is returned as the detail code, with the
                    // server's errorMessage in the text.
                    val errorMessage = setReply.optString("errorMessage")
                    callback(
                        Result(
                            1048579,
                            errorCode,
                            "errorCode : $errorCode, errorMessage : $errorMessage ($channelSetPath)"
                        )
                    )
                }
            }
        }
    }

    /**
     * Signs a player in on the auth gateway and returns the issued token, the player JSON object
     * and the optional cipher key list. On any failure the token is empty, the player is an empty
     * JSON object and the list is null, so callers must check the Result before using the other
     * values.
     */
    internal fun signIn(
        gameCode: String,
        playerID: String,
        deviceKey: String,
        nmDeviceKey: String?,
        countryCode: String,
        advertisingID: String?,
        callback: (Result, String, JSONObject, JSONArray?) -> Unit
    ) {
        // The path is built only for error messages.
        val playerSignInPath = SessionNetwork.makeSignInPath(playerID, deviceKey)
        // Sends the device identifiers, game code, country and advertising ID with the sign-in.
        // The latter may be null.
        SessionNetwork.signIn(
            PlatformDetails.gatewayUrlAuth,
            playerID,
            deviceKey,
            gameCode,
            nmDeviceKey,
            countryCode,
            advertisingID
        ) { signInResult, signInReply ->
            if (!signInResult.isSuccess && signInResult.code != 65538) {
                // Transport failures not coded 65538 skip the body and carry the HTTP status and
                // path.
                callback(
                    Result(
                        1048580,
                        signInResult.detailCode,
                        "${signInResult.message} : ${signInResult.httpStatusCode} ($playerSignInPath)"
                    ), "", JSONObject(), null
                )
                return@signIn
            }

            try {
                // The reply's errorCode defaults to -1 when it is absent, which selects the
                // transport-style error branch below.
                val resultCode = signInReply.optInt("errorCode", -1)
                when (resultCode) {
                    0 -> {
                        // The resultData, player and accessToken fields are required, and a
                        // missing one throws into the catch block. cipherKeyList is optional and
                        // may be null.
                        val resultData = signInReply.getJSONObject("resultData")
                        val player = resultData.getJSONObject("player")
                        val gameToken = resultData.getString("accessToken")
                        val cipherKeyList = resultData.optJSONArray("cipherKeyList")
                        callback(
                            Result(0, "Success"),
                            gameToken,
                            player,
                            cipherKeyList
                        )
                    }
                    // 403 maps to detail -206 and uses the reply's errorCause field as the whole
                    // message, not errorMessage.
                    403 -> {
                        val errorMessage = signInReply.optString("errorCause")
                        callback(
                            Result(
                                1048577,
                                -206,
                                errorMessage
                            ), "", JSONObject(), null
                        )
                    }
                    // 410 maps to detail -205 with the code, errorMessage and path in the text.
                    410 -> {
                        val errorMessage = signInReply.optString("errorMessage")
                        callback(
                            Result(
                                1048577,
                                -205,
                                "errorCode : $resultCode, errorMessage : $errorMessage ($playerSignInPath)"
                            ), "", JSONObject(), null
                        )
                    }
                    -1 -> {
                        // No errorCode in the reply, so the transport result's detail code and
                        // HTTP status are reported.
                        callback(
                            Result(
                                1048579,
                                signInResult.detailCode,
                                "${signInResult.message} : ${signInResult.httpStatusCode} ($playerSignInPath)"
                            ), "", JSONObject(), null
                        )
                    }
                    else -> {
                        // Any other server code is passed through as the detail code.
                        val errorMessage = signInReply.optString("errorMessage")
                        callback(
                            Result(
                                1048579,
                                resultCode,
                                "resultCode : $resultCode, errorMessage : $errorMessage ($playerSignInPath)"
                            ), "", JSONObject(), null
                        )
                    }
                }
            } catch (e: JSONException) {
                // JSON failures while reading a successful reply are reported as detail -201,
                // which the load flow re-codes as -2003201.
                e.printStackTrace()
                callback(
                    Result(
                        1048579,
                        -201,
                        "${e.message} ($playerSignInPath)"
                    ), "", JSONObject(), null
                )
            }
        }
    }

    /**
     * Records the entry of a public call both in the API trace log and in the debug log.
     */
    private fun apiCall(methodName: String, message: String) {
        Log.APICalled(methodName, message)
        Log.d(Auth::class.java.canonicalName, "$methodName $message")
    }

    /**
     * Records the value returned by a synchronous public call in both logs.
     */
    private fun apiReturn(methodName: String, returnValue: String) {
        Log.APIReturn(methodName, returnValue)
        Log.d(Auth::class.java.canonicalName, returnValue)
    }

    /**
     * Logs the result at once, then posts the listener call to the main looper. Listeners
     * therefore run on the main thread and always after the calling method has returned, even for
     * argument errors found before any network call.
     */
    private fun apiCallback(methodName: String, result: Result, callback: () -> Unit) {
        Log.APICallback(methodName, result.toString())
        Log.d(Auth::class.java.canonicalName, "${methodName}_callback $result")
        Handler(Looper.getMainLooper()).post { callback() }
    }
}
