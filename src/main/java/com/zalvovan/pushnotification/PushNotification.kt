/*
 * Registers the Firebase token with the push server and keeps the registered token as the
 * registration id. Every server call goes through request, which waits for the session to reach
 * INITIALIZED. Allow settings travel on the push/allow path and are cached as a packed flag that
 * serves as the fallback when a read fails. Permission requests hand off to
 * PushNotificationActivity and return through onRequestPermissionResult via the one stored
 * listener. show filters foreground notifications, builds the click intent, loads pictures and
 * then posts.
 */
package com.zalvovan.pushnotification

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationChannelManager
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.pushnotification.remote.NotificationClickReceiver
import org.json.JSONObject

/** Remote push (Firebase token registered on the platform's push server), allow settings, permission and display. */
object PushNotification {
    private const val TAG = "PushNotification"
    /**
     * Only one pending permission listener is kept. A second request before the answer replaces
     * the first, and onRequestPermissionResult clears it after one report.
     */
    private var permissionListener: NotificationPermissionResultListener? = null

    enum class AllowType { NONE, ON, OFF }

    data class AllowTypes(val notice: AllowType, val game: AllowType, val nightNotice: AllowType)

    interface NotificationPermissionResultListener {
        fun onRequestPermissionResult(permissionResultCode: Int)
    }

    /** Start-up (PluginManager.registerPlugins, at createSession): the click receiver now; custom channels and auto registration once the session is initialized. */
    fun initialize(context: Context) {
        NotificationClickReceiver.setOnIntentEventReceiver(context)
        // Channels and automatic registration both need the session; if it is not yet at
        // INITIALIZED when the queued check runs, both are skipped.
        whenInitialized { initialized ->
            if (initialized) {
                NotificationChannelManager.updateCustomChannels(context)
                if (autoRegister(PushNotificationDataManager(context))) requestToken(context) {}
            }
        }
    }

    private fun whenInitialized(block: (Boolean) -> Unit) {
        val session = SessionImpl.getInstance()
        // compare gives the ordinal difference, so >= 0 means INITIALIZED, SIGNING_IN or SIGNED.
        // Otherwise the check runs again when the session's queue runs the Runnable, and the block
        // gets false if the status is still earlier.
        if (session.status.compare(SessionStatus.INITIALIZED) >= 0) block(true)
        else session.queue.add(Runnable { block(session.status.compare(SessionStatus.INITIALIZED) >= 0) })
    }

    /** A call to the push server (gateway + path), made once the session is initialized. */
    internal fun request(path: String, method: String, params: Map<String, Any?>, listener: (Result, String?) -> Unit) =
        whenInitialized { initialized ->
            if (!initialized) {
                // The listener gets a failure and a null body without any network call.
                listener(Result(65537, "session not initialized"), null)
            } else {
                val task = HttpAsyncTask(NotificationUtils.getGatewayUrlWithPath(path), method)
                // GET sends the parameters as strings, with null values staying null; other
                // methods send them as a JSON body.
                if (method == HttpAsyncTask.GET) task.execute(params.mapValues { it.value?.toString() }) { result, response -> listener(result, response) }
                else task.execute(JSONObject(params)) { result, response -> listener(result, response) }
            }
        }

    fun disableAutoRegister(context: Context) = PushNotificationDataManager(context).setAutoEnabled(false)

    fun enabledForegroundGameNotification(context: Context): Boolean =
        PushNotificationDataManager(context).enabledForegroundGameNotification()

    fun setEnabledForegroundGameNotification(context: Context, enable: Boolean) =
        PushNotificationDataManager(context).setEnabledForegroundGameNotification(enable)

    fun enabledForegroundNoticeNotification(context: Context): Boolean =
        PushNotificationDataManager(context).enabledForegroundNoticeNotification()

    fun setEnabledForegroundNoticeNotification(context: Context, enable: Boolean) =
        PushNotificationDataManager(context).setEnabledForegroundNoticeNotification(enable)

    fun isRegistered(context: Context): Boolean = !PushNotificationDataManager(context).loadRegistrationId().isNullOrEmpty()

    fun registerForRemoteNotification(context: Context, listener: (Result) -> Unit) {
        // The saved flag lets onNewToken register later tokens even when automatic registration is
        // off.
        PushNotificationDataManager(context).setCallRegister(true)
        requestToken(context, listener)
    }

    private fun requestToken(context: Context, listener: (Result) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) register(context, task.result, listener)
            else listener(Result(65539, "no push token: ${task.exception}"))
        }
    }

    /** A new Firebase token: registered again when registration is automatic or was asked for. */
    internal fun onNewToken(context: Context, token: String) {
        val dataManager = PushNotificationDataManager(context)
        // Either condition is enough; when neither holds, the new token is not sent.
        if (autoRegister(dataManager) || dataManager.callRegister()) register(context, token) {}
    }

    /** Automatic registration: on unless the game turned it off, or the settings' usePush is false. */
    private fun autoRegister(dataManager: PushNotificationDataManager) =
        dataManager.autoEnabled() && ConfigurationImpl.getInstance().get("usePush") != "false"

    private fun register(context: Context, token: String, listener: (Result) -> Unit) {
        // The map is built right away, before request waits for initialization, so playerID is the
        // one current at call time.
        val params = mapOf("gameCode" to Configuration.getGameCode(), "playerId" to SessionImpl.getInstance().playerID, "token" to token, "os" to "android")
        request("push/register", HttpAsyncTask.POST, params) { result, _ ->
            Log.i(TAG, "register $result")
            // Only a successful registration stores the token, so a failed attempt leaves
            // isRegistered as it was.
            if (result.isSuccess) PushNotificationDataManager(context).saveRegistrationId(token)
            listener(result)
        }
    }

    /**
     * Two bits per field: notice in bits 0–1, game in 2–3, nightNotice in 4–5. ON, OFF, NONE gives
     * 1 or (2 shl 2) or 0 = 9.
     */
    private fun toFlag(t: AllowTypes) = t.notice.ordinal or (t.game.ordinal shl 2) or (t.nightNotice.ordinal shl 4)

    private fun fromFlag(flag: Int): AllowTypes {
        // A negative flag, such as the -1 default when nothing is saved, becomes 0, so all three
        // fields read NONE. Decoding 9 gives 9 and 3 = 1 (ON), (9 shr 2) and 3 = 2 (OFF), and (9
        // shr 4) and 3 = 0 (NONE).
        val f = if (flag < 0) 0 else flag
        return AllowTypes(AllowType.values()[f and 3], AllowType.values()[(f shr 2) and 3], AllowType.values()[(f shr 4) and 3])
    }

    /** The server's settings; on failure the last known ones (NONE when never known). */
    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        val dataManager = PushNotificationDataManager(context)
        val params = mapOf("gameCode" to Configuration.getGameCode(), "token" to dataManager.loadRegistrationId())
        request("push/allow", HttpAsyncTask.GET, params) { result, response ->
            var allowTypes = fromFlag(dataManager.loadPushAllowFlag(SessionImpl.getInstance().playerID ?: "", -1))
            // allowTypes was loaded from the cached flag first, so it is the answer whenever the
            // call or the parsing fails.
            var reply = result
            if (result.isSuccess) try {
                // The body must hold notice, game and nightNotice as enum names. Any missing or
                // unknown value turns the result into an error, while the cached settings are
                // still reported.
                val json = JSONObject(response ?: "")
                allowTypes = AllowTypes(AllowType.valueOf(json.getString("notice")), AllowType.valueOf(json.getString("game")),
                    AllowType.valueOf(json.getString("nightNotice")))
                dataManager.savePushAllowFlag(toFlag(allowTypes))
            } catch (e: Exception) {
                reply = Result(196613, "bad allow settings: $e")
            }
            listener(reply, allowTypes)
        }
    }

    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: (Result) -> Unit) {
        val dataManager = PushNotificationDataManager(context)
        val params = mapOf("gameCode" to Configuration.getGameCode(), "token" to dataManager.loadRegistrationId(),
            "notice" to allowTypes.notice.name, "game" to allowTypes.game.name, "nightNotice" to allowTypes.nightNotice.name)
        // The cache is updated only after the server accepts the change.
        request("push/allow", HttpAsyncTask.POST, params) { result, _ ->
            if (result.isSuccess) dataManager.savePushAllowFlag(toFlag(allowTypes))
            listener(result)
        }
    }

    /** PackageManager.PERMISSION_GRANTED (0) when notifications can be posted, else PERMISSION_DENIED (-1). */
    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int =
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            && NotificationManagerCompat.from(context).areNotificationsEnabled()) PackageManager.PERMISSION_GRANTED
        else PackageManager.PERMISSION_DENIED

    /** Asks through PushNotificationActivity (the caller hands an application context) and reports the code after the answer. */
    @JvmStatic
    fun requestNotificationPermission(context: Context, listener: NotificationPermissionResultListener) {
        val code = getCurrentNotificationPermissionCode(context)
        // Below Android 13 there is no runtime prompt, so the current code is reported at once; it
        // can still be denied when notifications are turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || code == PackageManager.PERMISSION_GRANTED) {
            listener.onRequestPermissionResult(code)
            return
        }
        permissionListener = listener
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity.
        context.startActivity(Intent(context, PushNotificationActivity::class.java)
            .putExtra(PushNotificationActivity.EXTRA_REQUEST_PERMISSION, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal fun onRequestPermissionResult(context: Context) {
        // The code is read again after the answer, so it also reflects the app-level notifications
        // switch.
        permissionListener?.onRequestPermissionResult(getCurrentNotificationPermissionCode(context))
        permissionListener = null
    }

    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun setPushCharacterName(context: Context, name: String?) = PushNotificationDataManager(context).savePushCharacterName(name ?: "")

    fun getPushCharacterName(context: Context): String = PushNotificationDataManager(context).loadPushCharacterName()

    /**
     * Posts a remote or local notification (pictures first), unless the app is in the foreground and the
     * foreground switch of its send type is off. A click opens PushNotificationActivity, which relays it.
     */
    internal fun show(context: Context, payload: PushNotificationPayload, done: () -> Unit = {}) {
        val dataManager = PushNotificationDataManager(context)
        // Send types other than GAME, NOTICE and LOCAL are always shown.
        val shownInForeground = when (payload.pushSendType) {
            PushNotificationPayload.GAME -> dataManager.enabledForegroundGameNotification()
            PushNotificationPayload.NOTICE -> dataManager.enabledForegroundNoticeNotification()
            PushNotificationPayload.LOCAL -> dataManager.enabledForegroundLocalNotification()
            else -> true
        }
        // Suppressed notifications still call done, so a waiting broadcast is finished.
        if (!shownInForeground && NotificationUtils.isAppForeground(context)) {
            Log.i(TAG, "not shown in the foreground: $payload")
            done()
            return
        }
        // Without a group key the send type is used; local ones arrive with "local" plus their
        // groupID, set by the receiver.
        val groupKey = payload.groupKey ?: payload.pushSendType
        payload.groupKey = groupKey
        // Setting the sign bit makes groupID always negative; a key hashing to 5 gives
        // Int.MIN_VALUE + 5.
        payload.groupID = groupKey.hashCode() or Int.MIN_VALUE
        // An id of 0 means none was set, so a fresh id is taken; an id set by the local receiver
        // is kept.
        if (payload.notificationID == 0) payload.notificationID = NotificationUtils.getNotificationId(context)
        val click = Intent(context, PushNotificationActivity::class.java)
        if (payload.pushId.isNotEmpty()) {
            click.putExtra("pushClickLog", JSONObject().put("gameCode", Configuration.getGameCode())
                .put("pushId", payload.pushId).put("abTest", payload.abTest).toString())
        }
        if (payload.executeUrl.isNotEmpty()) click.putExtra("pushExecuteUrl", payload.executeUrl)
        // The notification id is the request code, so each notification's click carries its own
        // extras.
        val clickIntent = PendingIntent.getActivity(context, payload.notificationID, click, NotificationUtils.updateCurrentFlag)
        // Posting waits for the pictures, and done runs only after the notification is posted.
        ImageLoader().setImageBitmapFromPayload(payload) {
            NotificationController().showNotification(context, payload, clickIntent)
            Log.i(TAG, "shown: ${payload.notificationID} $payload")
            done()
        }
    }
}
