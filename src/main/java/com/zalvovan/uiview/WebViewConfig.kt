/*
 * Holds optional web view settings where null means unset, so configurations can be layered.
 * updateViewConfig and updateWebConfig copy only another config's non-null values, and the later
 * call wins. GMC2 rules are stored as lambdas and do nothing until setByGMC2() runs them on this
 * instance; a Value built earlier is unaffected. build() then fills each remaining null with a
 * default.
 */
package com.zalvovan.uiview

import com.zalvovan.core.SessionImpl

/**
 * Settings of a web view. Each setter changes this instance and returns it; unset (null) values fall back to the
 * defaults in build(). byGMC2* register rules that setByGMC2() applies from the session's GMC2 values.
 */
class WebViewConfig {
    enum class ImmersiveMode { NONE, USE, NOT_USE }

    class ControllerBarConfig(val useBack: Boolean = true, val useForward: Boolean = true, val useRefresh: Boolean = true)

    class Value internal constructor(
        val useDim: Boolean, val useTitleBar: Boolean, val strokeColor: String, val useFloatingBackButton: Boolean,
        val useControllerBar: Boolean, val useProgressBar: Boolean, val useNotShowToday: Boolean,
        val immersiveMode: ImmersiveMode, val extraUserAgent: String?, val userData: HashMap<String, String>?,
    ) {
        /**
         * Every button is always on here; no field of WebViewConfig feeds it.
         */
        val controllerBarConfig = ControllerBarConfig()
    }

    private var dim: Boolean? = null
    private var titleBar: Boolean? = null
    private var stroke: String? = null
    private var floatingBack: Boolean? = null
    private var controllerBar: Boolean? = null
    private var progressBar: Boolean? = null
    private var notShowToday: Boolean? = null
    private var immersive: ImmersiveMode? = null
    private var userAgent: String? = null
    /**
     * The caller's map is kept by reference, not copied.
     */
    private var data: HashMap<String, String>? = null
    private val gmc2Rules = ArrayList<(WebViewConfig) -> Unit>()

    fun useDim(value: Boolean?) = apply { dim = value }
    fun useTitleBar(value: Boolean?) = apply { titleBar = value }
    fun strokeColor(value: String?) = apply { stroke = value }
    fun useFloatingBackButton(value: Boolean?) = apply { floatingBack = value }
    fun useControllerBar(value: Boolean?) = apply { controllerBar = value }
    fun useProgressBar(value: Boolean?) = apply { progressBar = value }
    fun useNotShowToday(value: Boolean?) = apply { notShowToday = value }
    fun useImmersiveSticky(value: ImmersiveMode?) = apply { immersive = value }
    fun extraUserAgent(value: String?) = apply { userAgent = value }
    /** Values the page reads through native.postMessage getClientValue. */
    fun userData(value: HashMap<String, String>?) = apply { data = value }

    /** GMC2 "strokeColor", when set, becomes the stroke color. */
    fun byGMC2StrokeColor() = apply {
        // A missing or empty session value leaves the stroke as is; the session is read when
        // setByGMC2 runs, not when the rule is added.
        gmc2Rules.add { c -> SessionImpl.getInstance().getUrl("strokeColor")?.takeIf { it.isNotEmpty() }?.let { c.stroke = it } }
    }

    /** GMC2 value [key], when "true" or "false", is passed to [setter]. */
    fun byGMC2Boolean(key: String, setter: (WebViewConfig, Boolean) -> Unit) = apply {
        // The value is lowercased, then parsed strictly. "TRUE" gives true, while "yes" or "1"
        // skips the setter; e.g. byGMC2Boolean("useDim") { c, v -> c.useDim(v) } changes dim only
        // for a parseable value.
        gmc2Rules.add { c -> SessionImpl.getInstance().getUrl(key)?.lowercase()?.toBooleanStrictOrNull()?.let { setter(c, it) } }
    }

    val isSetViewConfig: Boolean
        get() = listOf(dim, titleBar, stroke, floatingBack, controllerBar, progressBar, notShowToday, immersive).any { it != null }

    fun updateViewConfig(other: WebViewConfig?) {
        // A null other leaves this config untouched.
        other ?: return
        other.dim?.let { dim = it }
        other.titleBar?.let { titleBar = it }
        other.stroke?.let { stroke = it }
        other.floatingBack?.let { floatingBack = it }
        other.controllerBar?.let { controllerBar = it }
        other.progressBar?.let { progressBar = it }
        other.notShowToday?.let { notShowToday = it }
        other.immersive?.let { immersive = it }
    }

    fun updateWebConfig(other: WebViewConfig?) {
        other ?: return
        other.userAgent?.let { userAgent = it }
        // A non-null map replaces the current one whole; entries are not merged.
        other.data?.let { data = it }
    }

    /**
     * Rules run in the order added, so a later rule on the same field overrides an earlier one;
     * update() does not copy another config's rules.
     */
    fun setByGMC2() = gmc2Rules.forEach { it(this) }

    fun update(other: WebViewConfig) {
        updateViewConfig(other)
        updateWebConfig(other)
    }

    /**
     * Defaults are no dim, title bar on, stroke "#FFCC00", floating back on, controller bar off,
     * progress bar on, "not show today" off and immersive NONE. The user agent and data stay
     * nullable.
     */
    fun build() = Value(dim ?: false, titleBar ?: true, stroke ?: "#FFCC00", floatingBack ?: true, controllerBar ?: false,
        progressBar ?: true, notShowToday ?: false, immersive ?: ImmersiveMode.NONE, userAgent, data)

    override fun toString() = "WebViewConfig(useDim=$dim, useTitleBar=$titleBar, strokeColor=$stroke, " +
        "useFloatingBackButton=$floatingBack, useControllerBar=$controllerBar, useProgressBar=$progressBar, " +
        "useNotShowToday=$notShowToday, immersiveMode=$immersive, extraUserAgent=$userAgent, userData=$data)"
}
