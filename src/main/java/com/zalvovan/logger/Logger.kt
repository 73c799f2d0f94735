/*
 * Subclasses supply a tag, a kit name and version, and a default context map. d and i only write
 * to the local log, while w and e also post a JSON record through send. The context is rebuilt on
 * each send, so it carries the values current at that moment.
 */
package com.zalvovan.logger

import android.text.TextUtils
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

/**
 * A kit's logger: debug and info lines stay local; warnings and errors also go, with the kit's default context, to
 * the GMC2 log URL.
 */
abstract class Logger(private val tag: String, private val logContext: LogContext) {
    protected abstract fun makeDefaultContext(): HashMap<String, Any>

    fun d(message: String) = Log.d(tag, message)

    fun i(message: String) = Log.i(tag, message)

    fun w(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        Log.w(tag, "$errorCode $message")
        send("WARN", message, errorCode, extra)
    }

    fun e(message: String, errorCode: String, extra: HashMap<String, Any>? = null) {
        Log.e(tag, "$errorCode $message")
        send("ERROR", message, errorCode, extra)
    }

    private fun send(level: String, message: String, errorCode: String, extra: HashMap<String, Any>?) {
        val logUrl = SessionImpl.getInstance().getUrl("logUrl")
        // Without a log URL the warning or error stays in the local log only.
        if (TextUtils.isEmpty(logUrl)) {
            return
        }
        // Context entries go in first, so a context key named like logType or level is overwritten
        // by the fixed fields.
        val log = JSONObject(makeDefaultContext())
            .put("logType", "kit").put("kitName", logContext.kitName).put("kitVersion", logContext.kitVersion)
            .put("level", level).put("message", message).put("errorCode", errorCode)
        extra?.let { log.put("extra", JSONObject(it)) }
        NetworkHelper(logUrl!!, NetworkHelper.POST, NetworkHelper.CONVERTER_STRING).execute(log) { result: Result, _: String? ->
            Log.v(tag, "kit log $result")
        }
    }
}
