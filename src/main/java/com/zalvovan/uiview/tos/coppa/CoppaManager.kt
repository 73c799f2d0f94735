/*
 * Runs the COPPA and age-gate consent flow for the current player. It waits until the session is
 * initialized, then reads a status number stored per player through TosDataManager. Based on that
 * status it shows the age dialog, the guardian e-mail web view or the parent-canceled alert, or
 * closes at once. Server sync goes through TosNetwork. requestCoppaStatus and registerCoppaStatus
 * turn the JSON replies into a Result plus a status, which is saved and often fed back into
 * showCoppaInternal. Feature switches, country lists, adult ages and the URL all come from
 * SessionImpl.getUrl keys, and every flow reports OPENED, CLOSED or FAILED to the caller's
 * listener.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosDeepLinkManager
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.uiview.tos.TosLogger
import com.zalvovan.uiview.tos.TosNetwork
import com.zalvovan.util.Utils
import java.lang.ref.SoftReference
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CoppaManager {

    internal const val TAG = "CoppaManager"

    /**
     * These codes are subtracted from the base error codes so the shown text tells which call
     * failed: 100 for registering and 200 for querying status.
     */
    private const val API_CODE_REGISTER_STATUS = 100
    private const val API_CODE_REQUEST_STATUS = 200

    /**
     * These are base values for registerChildAgreedErrorMessage. For example, a network failure
     * while registering yields -5103013 - 100 = -5103113.
     */
    private const val ERROR_CODE_NETWORK_ERROR = -5103013
    private const val ERROR_CODE_SERVER_FAILED = -5103014
    private const val ERROR_CODE_JSON_PARSING_FAILED = -5103004

    /**
     * These values are stored per player and matched in showCoppaInternal. The server's "state"
     * field is saved unchanged, so a server state must use the same numbers to be understood; any
     * other stored value is reset to STATUS_NONE.
     */
    private const val STATUS_NONE = 1
    private const val STATUS_ADULT_AND_AGREED = 2
    private const val STATUS_CHILD_AND_NOT_CONFIRM = 3
    internal const val STATUS_CHILD_AND_AGREED = 4
    private const val STATUS_CHILD_AND_PARENT_CANCELED = 5
    private const val STATUS_CHANNEL_LOAD_COMPLETED = 6
    private const val STATUS_CHILD_AGE_SELECTED = 7

    /**
     * Register reply code meaning a status already exists. registerChildAgreedStatus then queries
     * the server for the stored state instead of failing.
     */
    private const val RESULT_ALREADY_EXIST = 1002

    /**
     * Main-looper handler. showCppEmail posts the web view opening here, and setDialogVisible
     * queues a delayed re-show tagged with this object as token.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held only while the register-failed alert is shown, so setDialogVisible can hide and re-show
     * it. The dismiss listener clears it, and being soft it may also be collected.
     */
    private var registerFailedDialog: SoftReference<AlertDialog>? = null

    /**
     * True while a postInitialized re-entry waits in the session queue. A second direct call sees
     * it and fails instead of queueing a second flow.
     */
    private var isAddedQueue = false

    /**
     * Public entry point. The COPPA flow runs only once postInitialized reports an initialized
     * session; otherwise the listener gets FAILED without any UI.
     */
    fun showCoppa(listener: TermsOfServiceEventListener?) {
        postInitialized({ isInitialized ->
            if (isInitialized) {
                showCoppaInternal(listener)
            } else {
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
        })
    }

    /**
     * Calls runnable(true) only when the session status is neither NONE nor INITIALIZING.
     * Otherwise it queues itself on the session queue and returns, and the queued call re-enters
     * with isCalledInQueue true. The checks run in this order: activity present, age dialog not
     * showing, queued re-entry still below INITIALIZED, duplicate direct call, then session
     * status.
     */
    private fun postInitialized(runnable: (Boolean) -> Unit, isCalledInQueue: Boolean = false) {
        val activity = ActivityManager.getInstance().activity ?: run {
            Log.e(TAG, "Activity is null")
            runnable(false)
            return
        }

        // Refuses while the age dialog is up, so a repeated showCoppa cannot stack a second flow
        // on top of the open one.
        if (AgeDialog.isShowing) {
            Log.w(TAG, "Terms of service view is progress.")
            runnable(false)
            return
        }

        val sessionImpl = SessionImpl.getInstance()
        val status = sessionImpl.status

        // A queued re-entry with status still ordered before INITIALIZED means initialization did
        // not succeed. The false result goes through runOnUiThread, which runs it on the UI thread
        // immediately if already there and otherwise posts it.
        if (isCalledInQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants")
            activity.runOnUiThread { runnable(false) }
            isAddedQueue = false
            return
        }

        // A direct call made while an earlier call is still queued fails at once.
        if (!isCalledInQueue && isAddedQueue) {
            Log.e(TAG, "Terms of service is progress.")
            runnable(false)
            isAddedQueue = false
            return
        }

        // NONE both queues the re-entry and starts initialize; INITIALIZING only queues, because
        // initialization is already under way. Either way runnable is not called now; the queued
        // Runnable calls it later.
        if (status == SessionStatus.NONE) {
            Log.d(TAG, "session not initialized. waiting...")
            isAddedQueue = true
            sessionImpl.queue.add(Runnable { postInitialized(runnable, true) })
            sessionImpl.initialize()

        } else if (status == SessionStatus.INITIALIZING) {
            Log.d(TAG, "session initialing.. waiting...")
            isAddedQueue = true
            sessionImpl.queue.add(Runnable { postInitialized(runnable, true) })

        } else {
            // Any other status is at or past initialization, so the flow proceeds on the calling
            // thread.
            isAddedQueue = false
            runnable(true)
        }
    }

    /**
     * State machine over the stored status. The branches that query the server save the returned
     * state and call this method again, so the stored status moves toward a settled value. For
     * example, a stored STATUS_CHILD_AGE_SELECTED with a server state of 2 is saved as
     * STATUS_NONE, and the recursion shows the age dialog again.
     */
    internal fun showCoppaInternal(listener: TermsOfServiceEventListener?) {
        val coppaStatus = getCoppaStatus()
        Log.v(TAG, "coppaStatus : $coppaStatus")
        when (coppaStatus) {
            STATUS_NONE -> {
                // The age dialog appears when COPPA is on and the country is a key in
                // coppaCountries, or when the age gate is on and the country is not in the
                // restricted list. In every other case the player is stored as adult, so later
                // calls close at once.
                if (isCoppaEnabled() || isAgeGateEnabled()) {
                    if ((isCoppaEnabled() && isCoppaTargetCountry())
                        || (isAgeGateEnabled() && !isAgeGateRestrictedCountry())
                    ) {
                        showCppAge(listener, false)
                    } else {
                        saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                        TosLogger.d("-5103002, [COPPA] Not target country : ${SessionImpl.getInstance().countryCode}")
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    }
                } else {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    TosLogger.d("-5103001, [COPPA] Disabled.")
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                }
            }

            STATUS_ADULT_AND_AGREED -> {
                listener?.onEvent(TermsOfServiceState.CLOSED)
            }

            // A child who has not finished guardian confirmation gets the e-mail page again, using
            // the threshold age saved by showCppAge.
            STATUS_CHILD_AND_NOT_CONFIRM -> {
                showCppEmail(listener, getCoppaAge(), false)
            }

            // An agreed child is rechecked with the server on each call so a parent's cancellation
            // takes effect. A failed request still reports CLOSED rather than FAILED.
            STATUS_CHILD_AND_AGREED -> {
                requestCoppaStatus { result, status, _ ->
                    if (result.isSuccess) {
                        if (status == STATUS_CHILD_AND_PARENT_CANCELED) {
                            saveCoppaStatus(STATUS_CHILD_AND_PARENT_CANCELED)
                            showCppParentCanceled(listener)
                        } else {
                            saveCoppaStatus(status)
                            listener?.onEvent(TermsOfServiceState.CLOSED)
                        }

                    } else {
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    }
                }
            }

            STATUS_CHILD_AND_PARENT_CANCELED -> {
                showCppParentCanceled(listener)
            }

            // This status is written by loadStatusWhenChannelLoaded before its request finishes. A
            // stored value here means the status must be fetched again before deciding.
            STATUS_CHANNEL_LOAD_COMPLETED -> {
                requestCoppaStatus { result, status, _ ->
                    if (result.isSuccess) {
                        saveCoppaStatus(status)
                        showCoppaInternal(listener)

                    } else {
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    }
                }
            }

            // A server reply of adult-and-agreed is stored as STATUS_NONE, so the recursion asks
            // for the age again instead of closing.
            STATUS_CHILD_AGE_SELECTED -> {
                requestCoppaStatus { result, status, _ ->
                    if (result.isSuccess) {
                        if (status == STATUS_ADULT_AND_AGREED) {
                            saveCoppaStatus(STATUS_NONE)
                        } else {
                            saveCoppaStatus(status)
                        }
                        showCoppaInternal(listener)

                    } else {
                        listener?.onEvent(TermsOfServiceState.CLOSED)
                    }
                }
            }

            else -> {
                // Any stored value outside 1 to 7, including an unknown server state, is reset so
                // the next call starts from STATUS_NONE.
                saveCoppaStatus(STATUS_NONE)
                TosLogger.d("-5103004, [COPPA] Status is invalid : $coppaStatus")
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
        }
    }

    /**
     * Shows the age dialog and routes the answer. isFromShowCppEmail suppresses a second OPENED
     * when the e-mail page already sent one. onClosed returns true only on the age-gate child
     * path, where it starts a server register and dismisses the dialog itself on success. The
     * adult and COPPA e-mail paths return false.
     */
    internal fun showCppAge(listener: TermsOfServiceEventListener?, isFromShowCppEmail: Boolean) {
        val activity = ActivityManager.getInstance().activity
        AgeDialog.show(activity, object : AgeDialog.Listener {
            // Set by onFailed. It is volatile so the register callback, which may run on another
            // thread, sees the write and ignores the late result.
            @Volatile
            private var isCanceled = false

            override fun onOpened() {
                TosLog.sendPlatformLog("COPPA", "IMPRESS_AGE_CONFIRM_DIALOG")
                if (!isFromShowCppEmail) {
                    listener?.onEvent(TermsOfServiceState.OPENED)
                }
            }

            override fun onFailed() {
                isCanceled = true
                listener?.onEvent(TermsOfServiceState.FAILED)
            }

            override fun onClosed(birthDate: String, age: Int): Boolean {
                // The threshold comes from the coppaCountries entry when COPPA applies, and from
                // ageGateAdultAge (default 13) otherwise. For example, with a country mapped to 16
                // an age of 15 is below the threshold, while 16 counts as adult.
                val adultAge = if (isCoppaEnabled() && isCoppaTargetCountry()) {
                    getCoppaAdultAgeByCountry()
                } else {
                    getAgeGateAdultAge()
                }
                if (age >= adultAge) {
                    saveCoppaStatus(STATUS_ADULT_AND_AGREED)
                    TosLog.sendPlatformLog("COPPA", "SELECT_ABOVE_AGE")
                    listener?.onEvent(TermsOfServiceState.CLOSED)

                } else {
                    if (isCoppaEnabled() && isCoppaTargetCountry()) {
                        // COPPA 대상 국가이면 보호자 이메일 동의 화면을 연다
                        saveCoppaStatus(STATUS_CHILD_AGE_SELECTED)
                        // Stores the threshold, not the entered age. getCoppaAge later passes it
                        // as coppaAge in the e-mail page URL.
                        saveCoppaAge(adultAge)
                        TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE")
                        showCppEmail(listener, adultAge, true)
                    } else {
                        // Age-gate-only child: the dialog shows progress while the child-agreed
                        // status is registered with the server.
                        AgeDialog.setProgress(true)

                        registerChildAgreedStatus { success, errorMessage ->
                            if (isCanceled) {
                                Log.w(TAG, "register canceled")

                            } else if (success) {
                                saveCoppaStatus(STATUS_CHILD_AND_AGREED)
                                saveCoppaAge(adultAge)
                                TosLog.sendPlatformLog("COPPA", "SELECT_BELOW_AGE")
                                AgeDialog.dismiss()
                                listener?.onEvent(TermsOfServiceState.CLOSED)

                            } else {
                                // On failure the age dialog stays open with progress off, so the
                                // user can submit again after reading the error.
                                showRegisterFailedDialog(errorMessage)

                                AgeDialog.setProgress(false)
                            }
                        }
                        return true
                    }
                }

                // Only reached on the adult and COPPA e-mail paths.
                return false
            }
        })
    }

    /**
     * Builds and shows an error alert on the UI thread with the bracketed error text on its own
     * line. The soft reference is set only if the alert is actually shown, and dismissing clears
     * it, so setDialogVisible only ever touches a live alert.
     */
    internal fun showRegisterFailedDialog(errorMessage: String) {
        val activity = ActivityManager.getInstance().activity
        activity.runOnUiThread {
            val context = activity.baseContext
            val message = "${context.getString(R.string.nm_tos_coppa_unexpected_error)}\n$errorMessage"
            val ok = context.getString(R.string.nm_tos_coppa_ok)
            val alertDialog = AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    registerFailedDialog?.clear()
                    registerFailedDialog = null
                }
                .create()
            // Button styling is set in the show listener because AlertDialog creates its buttons
            // only when the dialog is shown.
            alertDialog.setOnShowListener { dialog ->
                (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEUTRAL)?.isAllCaps = false
            }
            if (!activity.isFinishing) {
                registerFailedDialog = SoftReference(alertDialog)
                alertDialog.show()
            }
        }
    }

    /**
     * Opens the guardian e-mail web page for a child. If neither coppaUrl nor an enabled
     * ageGateUrl is set, it reports FAILED instead. isFromShowCppAge suppresses OPENED when the
     * age dialog already sent it.
     */
    internal fun showCppEmail(listener: TermsOfServiceEventListener?, coppaAge: Int, isFromShowCppAge: Boolean) {
        val coppaUrl = getCoppaUrl()
        if (!coppaUrl.isNullOrEmpty()) {
            // Locale.US keeps %d in ASCII digits whatever the device locale is. For example,
            // coppaAge 16 always ends the query with "&coppaAge=16".
            val url = String.format(
                Locale.US,
                "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d",
                coppaUrl,
                Configuration.getGameCode(),
                SessionImpl.getInstance().playerID,
                Locale.getDefault().toString(),
                SessionImpl.getInstance().countryCode,
                coppaAge
            )
            Log.v(TAG, "url : $url")

            // The web view is opened from the main looper, whatever thread the caller ran on.
            handler.post {
                WebView.contents(CoppaEmailContents(url, isFromShowCppAge, object : CoppaEmailContents.Listener {
                    // The page's register action reuses registerChildAgreedStatus, which also
                    // saves STATUS_CHILD_AND_AGREED on success.
                    override fun onRegister(onRegistered: (Boolean, String) -> Unit) {
                        registerChildAgreedStatus(onRegistered)
                    }
                }))
                    .listener(object : OnWebViewEventListener {
                        override fun onEvent(state: WebViewState, result: WebViewResult) {
                            when (state) {
                                WebViewState.OPENED -> {
                                    if (!isFromShowCppAge) {
                                        listener?.onEvent(TermsOfServiceState.OPENED)
                                    }
                                }
                                // RESULT_OK (-1) returns to the age dialog, with OPENED
                                // suppressed. Result 1 is taken as the page having completed
                                // registration and stores the child as agreed. Every other code
                                // reports FAILED.
                                WebViewState.CLOSED -> {
                                    val resultCode = result.resultCode
                                    if (resultCode == Activity.RESULT_OK) {
                                        showCppAge(listener, true)

                                    } else if (resultCode == 1) {
                                        saveCoppaStatus(STATUS_CHILD_AND_AGREED)
                                        listener?.onEvent(TermsOfServiceState.CLOSED)

                                    } else {
                                        listener?.onEvent(TermsOfServiceState.FAILED)
                                    }
                                }
                                WebViewState.FAILED -> {
                                    listener?.onEvent(TermsOfServiceState.FAILED)
                                }
                                else -> {}
                            }
                        }
                    }).show()
            }

        } else {
            Log.e(TAG, "coppaUrl is null or empty")
            listener?.onEvent(TermsOfServiceState.FAILED)
        }
    }

    /**
     * Shows the parent-canceled alert, with its strings looked up by resource name. The button
     * reports CLOSED and then starts the parent-canceled deep link, while cancelling with back
     * reports FAILED. OPENED is sent right after show, and a finishing activity reports FAILED
     * without showing anything.
     */
    internal fun showCppParentCanceled(listener: TermsOfServiceEventListener?) {
        val activity = ActivityManager.getInstance().activity
        activity.runOnUiThread {
            val context = activity.baseContext
            val title = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_6"))
            val message = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_7"))
            val complete = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_8"))
            val alertDialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(complete) { _, _ ->
                    listener?.onEvent(TermsOfServiceState.CLOSED)
                    TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getParentCanceledUri())
                }
                .setOnCancelListener {
                    listener?.onEvent(TermsOfServiceState.FAILED)
                }
                .create()
            alertDialog.setOnShowListener { dialog ->
                (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.isAllCaps = false
            }
            if (!activity.isFinishing) {
                alertDialog.show()
                listener?.onEvent(TermsOfServiceState.OPENED)
            } else {
                listener?.onEvent(TermsOfServiceState.FAILED)
            }
        }
    }

    /**
     * Acts only for actionCode 4 with COPPA or the age gate on. The status is marked
     * CHANNEL_LOAD_COMPLETED before the request, so if the request fails, the next
     * showCoppaInternal call asks the server again. A failed request leaves that mark in place.
     */
    fun loadStatusWhenChannelLoaded(actionCode: Int) {
        if (actionCode != 4) {
            return
        }

        if (!isCoppaEnabled() && !isAgeGateEnabled()) {
            Log.d(TAG, "COPPA, AgeGate disabled")
            return
        }

        saveCoppaStatus(STATUS_CHANNEL_LOAD_COMPLETED)
        requestCoppaStatus { result, status, _ ->
            if (result.isSuccess) {
                saveCoppaStatus(status)
            }
        }
    }

    /**
     * Checks in order: the JSON-parse Result code, then the network flag, then server failure. For
     * example, a server rejection of the register call with detailCode 1500 gives "(-5103114,
     * 1500)", and a network failure of the status query gives "(-5103213, code, detailCode)".
     */
    private fun registerChildAgreedErrorMessage(apiCode: Int, result: Result, isNetworkError: Boolean): String {
        return when {
            result.code == 196613 -> {
                "(${ERROR_CODE_JSON_PARSING_FAILED - apiCode})"
            }
            isNetworkError -> {
                "(${ERROR_CODE_NETWORK_ERROR - apiCode}, ${result.code}, ${result.detailCode})"
            }
            else -> {
                "(${ERROR_CODE_SERVER_FAILED - apiCode}, ${result.detailCode})"
            }
        }
    }

    /**
     * Registers STATUS_CHILD_AND_AGREED with the server and reports (success, message), where the
     * message is empty on success. An already-existing record counts as success, with the server's
     * current state saved instead. Query failures are labelled with API_CODE_REQUEST_STATUS and
     * register failures with API_CODE_REGISTER_STATUS.
     */
    internal fun registerChildAgreedStatus(onRegistered: (Boolean, String) -> Unit) {
        registerCoppaStatus(STATUS_CHILD_AND_AGREED) { registerResult, isNetworkError ->
            when(registerResult.code) {
                0 -> {
                    saveCoppaStatus(STATUS_CHILD_AND_AGREED)
                    onRegistered(true, "")
                }
                RESULT_ALREADY_EXIST -> {
                    requestCoppaStatus { result, status, isRequestNetworkError ->
                        if (result.isSuccess) {
                            saveCoppaStatus(status)
                            onRegistered(true, "")
                        } else {
                            val message = registerChildAgreedErrorMessage(API_CODE_REQUEST_STATUS, result, isRequestNetworkError)
                            onRegistered(false, message)
                        }
                    }
                }
                else -> {
                    val message = registerChildAgreedErrorMessage(API_CODE_REGISTER_STATUS, registerResult, isNetworkError)
                    onRegistered(false, message)
                }
            }
        }
    }

    /**
     * Fetches the server status and calls the listener exactly once. Reply code 200 passes
     * resultData.state, 1000 passes STATUS_ADULT_AND_AGREED, and any other reply code passes a
     * Result carrying that code. A JSON error passes the parse-failure Result, and a network
     * failure passes the original Result with isNetworkError true. Every failure path passes
     * status -1.
     */
    internal fun requestCoppaStatus(requestStatusListener: (result: Result, status: Int, isNetworkError: Boolean) -> Unit) {
        TosNetwork.requestCoppaStatus(getCoppaUrl(), SessionImpl.getInstance().playerID, Configuration.getGameCode()) { result, data ->
            when {
                result.isSuccess -> {
                    try {
                        val json = JSONObject(data)
                        val resultCode = json.getInt("resultCode")

                        when (resultCode) {
                            200 -> {
                                val status = json.getJSONObject("resultData").getInt("state")
                                requestStatusListener(result, status, false)
                            }
                            1000 -> {
                                requestStatusListener(result, STATUS_ADULT_AND_AGREED, false)
                            }
                            else -> {
                                val errorMessage = "Request status failed : $resultCode"
                                Log.w(TAG, errorMessage)
                                TosLogger.d("-5103003, $errorMessage")
                                requestStatusListener(Result(65538, resultCode, errorMessage), -1, false)
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        requestStatusListener(Result(196613, "Request status json parsing failed"), -1, false)
                    }
                }
                else -> {
                    val errorMessage = "Request status network error : $result"
                    Log.w(TAG, errorMessage)
                    TosLogger.d("-5103003, $errorMessage")
                    requestStatusListener(result, -1, true)
                }
            }
        }
    }

    /**
     * Sends a status to the server and maps the reply to a Result. Code 0 means success and
     * RESULT_ALREADY_EXIST means already stored, matching what registerChildAgreedStatus checks;
     * isNetworkError is true only when the transport failed.
     */
    private fun registerCoppaStatus(status: Int, onRegister: (result: Result, isNetworkError: Boolean) -> Unit) {
        TosNetwork.registerCoppaStatus(getCoppaUrl(), SessionImpl.getInstance().playerID, Configuration.getGameCode(), status) { result, data ->
            when {
                result.isSuccess -> {
                    try {
                        val json = JSONObject(data)
                        val resultCode = json.getInt("resultCode")
                        // getString throws when resultMessage is missing, so even a 200 reply
                        // without it ends in the JSON-parse failure path.
                        val resultMessage = json.getString("resultMessage")

                        when (resultCode) {
                            200 -> {
                                onRegister(Result(0, "Success"), false)
                            }
                            RESULT_ALREADY_EXIST -> {
                                Log.d(TAG, "status already registered")
                                onRegister(Result(RESULT_ALREADY_EXIST, "status already registered"), false)
                            }
                            else -> {
                                val errorMessage = "Register status failed : [$resultCode] $resultMessage"
                                Log.w(TAG, errorMessage)
                                TosLogger.d("-5103003, $errorMessage")
                                onRegister(Result(65538, resultCode, errorMessage), false)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        TosLogger.d("[EXCEPTION] registerCoppaStatus ${e.message ?: ""}")
                        onRegister(Result(196613, "Register status json parsing failed"), false)
                    }
                }
                else -> {
                    val errorMessage = "Register status network error : $result"
                    Log.w(TAG, errorMessage)
                    TosLogger.d("-5103003, $errorMessage")
                    onRegister(result, true)
                }
            }
        }
    }

    /**
     * Only a case-insensitive "true" enables COPPA; null, empty, "false" and any other text all
     * disable it.
     */
    internal fun isCoppaEnabled(): Boolean {
        val useCoppa = SessionImpl.getInstance().getUrl("useCoppa")
        Log.v(TAG, "useCoppa : $useCoppa")
        return when {
            useCoppa.isNullOrEmpty() -> {
                false
            }
            "true".equals(useCoppa, true) -> {
                true
            }
            "false".equals(useCoppa, true) -> {
                false
            }
            else -> {
                false
            }
        }
    }

    /**
     * Same rule as isCoppaEnabled, read from the useAgeGateAndroid key.
     */
    private fun isAgeGateEnabled(): Boolean {
        val useAgeGate = SessionImpl.getInstance().getUrl("useAgeGateAndroid")
        Log.v(TAG, "useAgeGateAndroid : $useAgeGate")
        return when {
            useAgeGate.isNullOrEmpty() -> {
                false
            }
            "true".equals(useAgeGate, true) -> {
                true
            }
            "false".equals(useAgeGate, true) -> {
                false
            }
            else -> {
                false
            }
        }
    }

    /**
     * Falls back to 13 when the key is absent or not a plain integer. For example, "18" gives 18,
     * while "18y" gives 13.
     */
    internal fun getAgeGateAdultAge(): Int {
        val age = SessionImpl.getInstance().getUrl("ageGateAdultAge")
        if (age != null) {
            return try {
                Integer.parseInt(age)

            } catch (e: NumberFormatException) {
                e.printStackTrace()
                13
            }
        }

        return 13
    }

    /**
     * coppaCountries is a JSON object keyed by country code with an age as value. Empty text,
     * malformed JSON, a missing country or a non-integer value all yield 16.
     */
    internal fun getCoppaAdultAgeByCountry(): Int {
        val countries = SessionImpl.getInstance().getUrl("coppaCountries")
        if (countries.isNullOrEmpty()) {
            return 16
        }

        return try {
            val json = JSONObject(countries)
            json.getInt(SessionImpl.getInstance().countryCode)

        } catch (e: JSONException) {
            e.printStackTrace()
            TosLogger.d("[EXCEPTION] getCoppaAdultAgeByCountry ${e.message ?: ""}")
            16
        }
    }

    /**
     * A country is a target when it appears as a key in coppaCountries. Empty text or malformed
     * JSON means no target.
     */
    internal fun isCoppaTargetCountry(): Boolean {
        val countries = SessionImpl.getInstance().getUrl("coppaCountries")
        Log.v(TAG, "coppaCountries : $countries")
        if (countries.isNullOrEmpty()) {
            return false
        }

        return try {
            JSONObject(countries).has(SessionImpl.getInstance().countryCode)
        } catch (e: JSONException) {
            e.printStackTrace()
            TosLogger.d("[EXCEPTION] isCoppaTargetCountry ${e.message ?: ""}")
            false
        }
    }

    /**
     * ageGateRestrictedCountries is a JSON array of codes, compared with exact, case-sensitive
     * equality. Malformed JSON counts as not restricted.
     */
    private fun isAgeGateRestrictedCountry(): Boolean {
        val countries = SessionImpl.getInstance().getUrl("ageGateRestrictedCountries")
        Log.v(TAG, "ageGateRestrictedCountries : $countries")
        if (countries.isNullOrEmpty()) {
            return false
        }
        try {
            val array = JSONArray(countries)
            val countryCode = SessionImpl.getInstance().countryCode
            for (i in 0 until array.length()) {
                if (array.getString(i) == countryCode) {
                    return true
                }
            }
        } catch(e: JSONException) {
            e.printStackTrace()
            TosLogger.d("[EXCEPTION] isAgeGateRestrictedCountry ${e.message ?: ""}")
        }
        return false
    }

    /**
     * A non-empty coppaUrl wins. Otherwise ageGateUrl is used only while the age gate is enabled,
     * and null means no page can be opened.
     */
    private fun getCoppaUrl(): String? {
        var coppaUrl = SessionImpl.getInstance().getUrl("coppaUrl")
        if (coppaUrl != null) {
            coppaUrl = coppaUrl.takeIf { it.isNotEmpty() }
            if (coppaUrl != null)
                return coppaUrl
        }
        val ageGateUrl = SessionImpl.getInstance().getUrl("ageGateUrl")
        if (ageGateUrl != null && isAgeGateEnabled()) {
            return ageGateUrl
        }
        return null
    }

    /**
     * The status is stored per player ID, so switching players reads a different record.
     */
    fun getCoppaStatus(): Int {
        return TosDataManager.getCoppaStatus(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID)
    }

    /**
     * With the age gate on, adult status enables the advertising ID and either child status
     * disables it; other statuses leave it as is. The toggle happens before the save, and the
     * save's result is returned.
     */
    fun saveCoppaStatus(status: Int): Boolean {
        if (isAgeGateEnabled()) {
            when (status) {
                STATUS_ADULT_AND_AGREED -> {
                    Utils.setAdvertisingIdEnabled(true)
                }
                STATUS_CHILD_AGE_SELECTED, STATUS_CHILD_AND_AGREED -> {
                    Utils.setAdvertisingIdEnabled(false)
                }
            }
        }

        return TosDataManager.setCoppaStatus(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID, status)
    }

    private fun getCoppaAge(): Int {
        return TosDataManager.getCoppaAge(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID)
    }

    /**
     * Stored per player ID, like the status.
     */
    internal fun saveCoppaAge(age: Int): Boolean {
        return TosDataManager.setCoppaAge(ActivityManager.getInstance().applicationContext, SessionImpl.getInstance().playerID, age)
    }

    /**
     * Hides the register-failed alert at once when made invisible. When made visible again, the
     * alert is re-shown after about 300 ms, and only if it is still referenced.
     */
    fun setDialogVisible(isVisible: Boolean) {
        AgeDialog.setVisible(isVisible)

        if (isVisible) {
            // Any pending re-show is cancelled first, so fast visibility toggles leave at most one
            // delayed show queued; other posts to the handler stay.
            handler.removeCallbacksAndMessages(this)
            // Runs on the main looper 300 ms after the current uptime. The token this lets the
            // removeCallbacksAndMessages call above cancel it.
            handler.postAtTime({
                registerFailedDialog?.get()?.show()
            }, this, SystemClock.uptimeMillis() + 300)
        } else {
            registerFailedDialog?.get()?.hide()
        }
    }

}
