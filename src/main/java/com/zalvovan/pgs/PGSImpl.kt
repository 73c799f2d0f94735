/*
 * Connects the app to Play Games Services as a login channel: it checks the SDK and manifest
 * metadata, signs players in, stores the channel player ID and token, and sends them to the auth
 * gateway when accounts are linked. The three sign-in entry points (authenticate, signIn,
 * autoSignIn) all go through doSignIn. doSignIn runs validateParams first, then calls PGSAuth and
 * turns PGSAuth's listener callbacks into a Result through SignInCallback. A successful signIn
 * saves the ID and token through ChannelDataManager, and setChannel later reads them back to build
 * its credentials, so setChannel depends on an earlier signIn. The activity, context and game code
 * are read fresh from the manager singletons on every access.
 */
package com.zalvovan.pgs

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.google.android.gms.games.PlayGames
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.auth.ChannelNetwork
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.plugin.IChannel
import com.zalvovan.storage.ChannelDataManager
import com.zalvovan.util.Utils

class PGSImpl : IChannel {
    /**
     * These are getters, not stored fields, so each access asks ActivityManager or
     * ConfigurationImpl again and returns whatever they hold at that moment.
     */
    private val applicationContext: Context?
        get() = ActivityManager.getInstance().applicationContext
    private val currentActivity
        get() = ActivityManager.getInstance().activity
    private val gameCode: String
        get() = ConfigurationImpl.getInstance().gameCode
    override val name: String
        get() = CHANNEL_NAME
    override val code: String
        get() = CHANNEL_CODE
    override fun provideOption(): Boolean = true
    override fun provideCancelOption(): Boolean = true
    override val idKey: String
        get() = "googleKey"

    /**
     * PGSAuth is created on first use only, so constructing PGSImpl does not touch it, and the
     * same PGSAuth serves every later sign-in.
     */
    private val pgsAuth by lazy { PGSAuth() }

    /**
     * Decides which PGSAuth call doSignIn makes and whether the stored player ID is compared:
     * AUTHENTICATE calls pgsAuth.authenticate, the other two call pgsAuth.signIn, and only
     * AUTO_SIGN_IN checks for a mismatch.
     */
    enum class SignInType {
        AUTHENTICATE, SIGN_IN, AUTO_SIGN_IN
    }

    override fun initialize() {
    }

    /**
     * Fails in two stages, first when the games class cannot be found and then when the Play
     * services version metadata reads as 0, the value treated as absent; either case logs guidance
     * and returns false.
     */
    override fun checkConfiguration(): Boolean {
        if (!this.existPGSSDK()) {
            Log.w(TAG, "Play Games Services v2 SDK is NOT included")
            return false
        }

        val googlePlayVersion = Utils.getMetaDataInteger(
            applicationContext,
            "com.google.android.gms.version"
        )
        Log.v(TAG, "com.google.android.gms.version : $googlePlayVersion")
        if (googlePlayVersion == 0) {
            Log.e(
                TAG,
                "com.google.android.gms.version not found\n" +
                        "please check your AndroidManifest.xml\n" +
                        "<meta-data\n" +
                        "android:name=\"com.google.android.gms.version\"\n" +
                        "android:value=\"@integer/google_play_services_version\"/>\n"
            )
            return false
        }
        return true
    }

    /**
     * Logs the games SDK version from manifest metadata and skips silently when the SDK class is
     * missing or the metadata is null; it writes through android.util.Log directly rather than the
     * wrapper Log.
     */
    override fun print() {
        if (!this.existPGSSDK()) {
            return
        }

        val version = Utils.getMetaDataString(
            applicationContext,
            "com.google.android.gms.games.version"
        )
        if (version != null) {
            android.util.Log.i(TAG, "GooglePlayGames v2 SDK version : $version")
        }
    }

    /**
     * Only the Result reaches the listener; the player ID and token the callback receives are
     * dropped.
     */
    fun authenticate(listener: (Result) -> Unit) {
        doSignIn(SignInType.AUTHENTICATE, object : SignInCallback {
            override fun onSignIn(result: Result, playerId: String, accessToken: String) {
                listener(result)
            }
        })
    }

    /**
     * On success it stores the player ID and access token for the current activity, hands the
     * listener to ChannelManager.requestPlayerInfoByChannelID instead of calling it here, and then
     * loads player stats; on failure the listener gets the error and an empty channel list.
     */
    override fun signIn(connectToChannelListener: Session.ConnectToChannelListener) {
        doSignIn(SignInType.SIGN_IN, object : SignInCallback {
            override fun onSignIn(result: Result, playerId: String, accessToken: String) {
                currentActivity?.let {
                    if (result.isSuccess) {
                        ChannelDataManager.setConnectedChannelID(it, name, playerId)
                        ChannelDataManager.setChannelToken(it, name, accessToken)
                        ChannelManager.getInstance()
                            .requestPlayerInfoByChannelID(name, playerId, connectToChannelListener)
                        checkPlayerStats()
                    } else {
                        connectToChannelListener.onConnect(result, ArrayList<String>())
                    }
                } ?: connectToChannelListener.onConnect(
                    Result(196610, "Activity is null"),
                    ArrayList<String>()
                )
            }
        })
    }

    /**
     * Unlike signIn, this stores only the player ID and not the token, and it reports to the
     * listener with the channel name on success, on failure and with no activity.
     */
    override fun autoSignIn(channelSignInListener: Session.ChannelSignInListener) {
        Log.v(TAG, "PlayGamesServices-autoSignIn")
        doSignIn(SignInType.AUTO_SIGN_IN, object : SignInCallback {
            override fun onSignIn(result: Result, playerId: String, accessToken: String) {
                currentActivity?.let {
                    if (result.isSuccess) {
                        Log.d(TAG, "PGS, autoSignIn is succeed")
                        ChannelDataManager.setConnectedChannelID(it, name, playerId)
                        checkPlayerStats()
                    } else {
                        Log.d(TAG, "PGS, autoSignIn is failed")
                    }
                    channelSignInListener.onChannelSignIn(result, name)
                } ?: channelSignInListener.onChannelSignIn(
                    Result(
                        196610,
                        "Activity is null"
                    ), name
                )
            }
        })
    }

    /**
     * Runs the same validation as sign-in, which may also send the version log. On any problem it
     * reports that Result and clears nothing; otherwise it clears the locally stored ID and token
     * without calling PGSAuth.
     */
    override fun signOut(listener: Session.DisconnectFromChannelListener?) {
        val result = validateParams()
        if (result != null) {
            listener?.onDisconnect(result)
            return
        }

        ChannelDataManager.setConnectedChannelID(applicationContext, name, null)
        ChannelDataManager.setChannelToken(applicationContext, name, null)
        listener?.onDisconnect(Result(0, "Success"))
    }

    /**
     * Links the signed-in channel account to a platform player by sending the stored credentials
     * to the auth gateway; the gateway's result and channel list go straight to the listener.
     */
    override fun setChannel(
        playerId: String,
        targetPlayerID: String,
        gameToken: String,
        connectToChannelListener: Session.ConnectToChannelListener
    ) {
        // With no context the listener gets the same failure as a sign-in with no activity.
        applicationContext?.let {
            // Reads what signIn stored; a missing token becomes an empty string rather than a
            // failure.
            val channelAuthCode = ChannelDataManager.getChannelToken(it, name) ?: ""
            val channelPlayerID = ChannelDataManager.getConnectedChannelID(it, name)

            val channelCredentials = HashMap<String, String>()
            channelCredentials["googleAuthCode"] = channelAuthCode
            channelCredentials["googleUserId"] = channelPlayerID
            // Client ID, client secret and app ID come from manifest metadata and become empty
            // strings when absent, and nothing here checks that they are set.
            channelCredentials["googleClientId"] = getClientId(it)
            channelCredentials["googleClientSercret"]= getClientSecret(it)
            channelCredentials["googleAppId"] = getAppId(it)
            ChannelNetwork.setChannel(
                PlatformDetails.getGatewayUrlAuth(),
                gameCode,
                playerId,
                SessionImpl.getInstance().deviceKey,
                gameToken,
                code.toInt(),
                targetPlayerID,
                Utils.getAndroidID(it),
                channelCredentials
            ) { result, channelList ->
                connectToChannelListener.onConnect(result, channelList)
            }
        } ?: run {
            Log.e(TAG, "context is null")
            connectToChannelListener.onConnect(Result(196610, "context is null"), ArrayList<String>())
        }
    }

    /**
     * These lifecycle and result hooks required by IChannel do nothing for this channel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    /**
     * Returns null when sign-in may proceed, otherwise the failure Result. Checks run in order:
     * SDK class, current activity, then all three manifest values, with every missing value
     * collected into one message; for example, with only the secret missing, the message holds
     * just that block. Passing validation also sends the version log when the stored version
     * changes.
     */
    private fun validateParams(): Result? {
        if (!existPGSSDK()) {
            return Result(196611, "Play Games Services v2 SDK is NOT included")
        }

        val activity = currentActivity
        if (activity == null) {
            return Result(
                196610,
                "Activity is null, Please call Session.createSession()"
            )
        } else {
            val clientId = getClientId(activity)
            val clientSecret = getClientSecret(activity)
            val appId = getAppId(activity)
            val isClientIdEmpty = clientId.isEmpty()
            val isClientSecretEmpty = clientSecret.isEmpty()
            val isAppIdEmpty = appId.isEmpty()
            if (isClientIdEmpty || isClientSecretEmpty || isAppIdEmpty) {
                val builder = StringBuilder("please check your AndroidManifest.xml\n")
                if (isClientIdEmpty) {
                    builder.append("clientID not found\n\n").append("<meta-data\n")
                        .append("    android:name=\"").append("google.client.id").append("\"\n")
                        .append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n")
                }

                if (isClientSecretEmpty) {
                    builder.append("clientSecret not found\n\n").append("<meta-data\n")
                        .append("    android:name=\"").append("google.client.secret").append("\"\n")
                        .append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n")
                }

                if (isAppIdEmpty) {
                    builder.append("appID not found\n\n").append("<meta-data\n")
                        .append("    android:name=\"").append("com.google.android.gms.games.APP_ID").append("\"\n")
                        .append("    android:value=\"@string/gms_app_id\" />\n")
                }

                Log.e(TAG, builder.toString())
                return Result("NETMARBLES_DOMAIN", 65538, builder.toString())
            } else {
                // isNewVersion both checks and saves, so the version log goes out on the first
                // successful validation after VERSION changes and not again.
                if (isNewVersion(activity)) {
                    PGSLog.sendNewVersion(LOG_CHANNEL_NAME, VERSION, gameCode)
                }
                return null
            }
        }
    }

    private fun doSignIn(signInType: SignInType, signInCallback: SignInCallback) {
        // A validation failure reaches the callback with an empty ID and token, and PGSAuth is
        // never called.
        validateParams()?.let {
            signInCallback.onSignIn(it)
            return
        }

        // The activity is captured once here, and the listener compares the stored ID through this
        // activity even if the current one has changed before the callback arrives.
        val activity = currentActivity
        val pgsAuthListener: PGSAuth.PGSAuthListener = object : PGSAuth.PGSAuthListener {
            override fun onConnected(playerId: String, pgsAccessToken: String) {
                // Auto sign-in succeeds only for the player ID that signIn saved earlier; for
                // example, stored "a" and connected "b" produce the mismatch Result, and
                // autoSignIn then stores nothing.
                if (signInType == SignInType.AUTO_SIGN_IN
                    && ChannelDataManager.getConnectedChannelID(activity, name) != playerId) {
                    val result = Result(
                        65537,
                        -301101,
                        "$name channel user id is not matched"
                    )
                    signInCallback.onSignIn(result)
                } else {
                    signInCallback.onSignIn(Result(0, "Success"), playerId, pgsAccessToken)
                }
            }

            override fun onFailed(errorMessage: String) {
                signInCallback.onSignIn(Result(65538, errorMessage))
            }

            // Carries no player ID or token, so the callback receives the empty defaults.
            override fun onAuthenticated(isAuthenticated: Boolean) {
                if (isAuthenticated) {
                    signInCallback.onSignIn(Result(0, "Success"))
                } else {
                    signInCallback.onSignIn(Result(196609, "PGS is NOT Authenticated"))
                }
            }
        }
        if (signInType == SignInType.AUTHENTICATE) {
            pgsAuth.authenticate(activity, pgsAuthListener)
        } else {
            pgsAuth.signIn(activity, pgsAuthListener)
        }
    }

    /**
     * The loaded stats are only logged and passed to PGSLog.playerStats. loadPlayerStats(false)
     * does not force a reload, so cached stats may come back, and a task that is not successful
     * produces no log at all.
     */
    private fun checkPlayerStats() {
        currentActivity?.let {
            PlayGames.getPlayerStatsClient(it)
                .loadPlayerStats(false)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        task.result?.let { data ->
                            data.get()?.let { stats ->
                                Log.d(TAG, "Player stats loaded: ${stats.daysSinceLastPlayed}")
                                // For example, 8 days since last played logs the week message and
                                // 1001 sessions logs the veteran message; both checks are
                                // log-only.
                                if (stats.daysSinceLastPlayed > 7) {
                                    Log.d(TAG, "It's been longer than a week")
                                }
                                if (stats.numberOfSessions > 1000) {
                                    Log.d(TAG, "Veteran player")
                                }
                                PGSLog.playerStats(stats)
                            } ?: Log.d(TAG, "stats is null")
                        } ?: Log.d(TAG, "Failed to fetch Stats Data status: ${task.exception}")
                    }
                }
        }
    }

    /**
     * Compares the stored plugin version with VERSION and stores VERSION when they differ, so it
     * returns true once per change.
     */
    private fun isNewVersion(context: Context): Boolean {
        if (PGSDataManager.getVersion(context) != VERSION) {
            PGSDataManager.setVersion(context, VERSION)
            return true
        }
        return false
    }

    /**
     * The SDK counts as present when the PlayGames class can be found, and checkConfiguration,
     * print and validateParams all rely on this lookup.
     */
    private fun existPGSSDK(): Boolean = Utils.containsClass(PGS_PACKAGE_NAME)

    private fun getClientId(context: Context): String {
        val clientId =  Utils.getMetaDataString(context, GOOGLE_CLIENT_ID)
        return clientId ?: ""
    }

    private fun getClientSecret(context: Context): String {
        val clientSecret =  Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET)
        return clientSecret ?: ""
    }

    private fun getAppId(context: Context): String {
        val appId =  Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID")
        return appId ?: ""
    }

    /**
     * The defaults let failure paths pass only a Result; only the success branch of onConnected
     * supplies a real player ID and token.
     */
    interface SignInCallback {
        fun onSignIn(result: Result, playerId: String = "", accessToken: String = "")
    }

    companion object {
        private const val TAG: String = "PGSImpl"
        private const val LOG_CHANNEL_NAME = "PGS"
        private const val CHANNEL_CODE = "5"
        private const val VERSION = "4.10.0.1.1"
        private const val PGS_PACKAGE_NAME = "com.google.android.gms.games.PlayGames"
        const val CHANNEL_NAME: String = "GooglePlus"
        private const val GOOGLE_CLIENT_ID: String = "google.client.id"
        private const val GOOGLE_CLIENT_SECRET: String = "google.client.secret"
        private var instance: PGSImpl? = null

        /**
         * Returns one shared PGSImpl and creates it inside a lock on the companion only when none
         * exists yet.
         */
        @JvmStatic
        fun getInstance(): PGSImpl {
            return instance ?: synchronized(this) {
                instance ?: PGSImpl().also { instance = it }
            }
        }
    }

    /**
     * Logs the plugin version each time an instance is constructed.
     */
    init {
        android.util.Log.i(TAG, "[Plug-in Version] PGS : $VERSION")
    }
}
