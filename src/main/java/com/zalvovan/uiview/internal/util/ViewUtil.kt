/*
 * Helpers that keep a dialog's content above the soft keyboard, set or read the immersive state of
 * the system bars, and change view margins. applyAdjustResize picks one of three strategies by API
 * level and window state. On R and later, an insets listener pads the content by the keyboard
 * inset. Below R in immersive mode, a global-layout listener sets the content height from the
 * visible display frame. Otherwise it uses SOFT_INPUT_ADJUST_RESIZE. Only the global-layout path
 * returns a listener, and that listener must later go to releaseForcedAdjustSize, which removes it
 * and restores MATCH_PARENT.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

import com.zalvovan.Log

internal object ViewUtil {
    private val TAG: String = ViewUtil::class.java.name

    /**
     * Truncates toward zero after dividing by the system display density, e.g. 301 px at density
     * 2.75 gives 109. It ignores any per-context density override.
     */
    fun pixelToDp(pixel: Int): Int {
        return (pixel / Resources.getSystem().displayMetrics.density).toInt()
    }

    fun applyAdjustResize(dialog: Dialog): OnGlobalLayoutListener? {
        val contentView = dialog.findViewById<View?>(android.R.id.content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (contentView == null) {
                Log.d(TAG, "contentView is null")
            } else {
                // The keyboard's bottom inset becomes the bottom padding, and it drops to 0 when
                // the keyboard hides. Left, top and right padding are reset to 0 on every call.
                // The insets are returned unconsumed, so child views still receive them.
                contentView.setOnApplyWindowInsetsListener { view: View, insets: WindowInsets ->
                    val heightAmount = insets.getInsets(WindowInsets.Type.ime()).bottom
                    Log.d(TAG, "adjustResize bottom : $heightAmount")
                    view.setPadding(0, 0, 0, heightAmount)
                    insets
                }
            }

            // On R and later nothing needs releasing, so callers get null here.
            return null
        } else if (isImmersiveMode(dialog.window)) {
            // Passes dialog.window even when it is null, because isImmersiveMode reports true for
            // a null window. The listener it installs then measures 0 on every pass and does
            // nothing.
            return applyForcedAdjustResize(dialog.window, contentView)
        }

        // Below R, when not immersive, the window resizes itself through the soft input mode, so
        // no listener is returned.
        dialog.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        return null
    }

    @Suppress("UNUSED")
    fun setImmersiveMode(window: Window?, immersiveMode: Boolean) {
        if (window == null) {
            return
        }

        // Below R the deprecated visibility flags are used, and leaving immersive mode clears
        // every flag at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (immersiveMode) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        } else {
            val controller = window.decorView.windowInsetsController
            if (immersiveMode) {
                controller?.hide(WindowInsets.Type.statusBars())
                controller?.hide(WindowInsets.Type.navigationBars())
            } else {
                controller?.show(WindowInsets.Type.statusBars())
                controller?.show(WindowInsets.Type.navigationBars())
            }

            // When bars are hidden, content draws behind them, and a swipe shows them only
            // briefly.
            if (immersiveMode) {
                window.setDecorFitsSystemWindows(false)

                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                window.setDecorFitsSystemWindows(true)
            }
        }
    }

    /**
     * Treats a missing window, decor view or root insets as immersive, which steers
     * applyAdjustResize to the forced path. On R and later, hiding either bar counts. Below R,
     * only LAYOUT_FULLSCREEN is checked, which is one of the flags setImmersiveMode sets.
     */
    fun isImmersiveMode(window: Window?): Boolean {
        if (window == null) {
            return true
        }

        val decorView = window.decorView ?: return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val rootWindowInsets = decorView.rootWindowInsets ?: return true
            return (!rootWindowInsets.isVisible(WindowInsets.Type.statusBars()) ||
                    !rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()))
        } else {
            return (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0
        }
    }

    @Suppress("UNUSED")
    fun isEdgeToEdgeEnabled(context: Context): Boolean {
        // True only when both the device and the app's target SDK are at least VANILLA_ICE_CREAM.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && context.packageManager.getTargetSdkVersion(context.packageName) >=
                Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }

    /**
     * Resizes the content view to the visible display frame on every layout pass,
     * for windows where the soft input mode alone does not resize the content.
     */
    private fun applyForcedAdjustResize(window: Window?, contentView: View?): OnGlobalLayoutListener? {
        if (contentView == null) {
            Log.w(TAG, "rootView is null")
            return null
        }

        // Runs on every layout pass. It returns early when the height is 0 (no window) or already
        // matches the measured height. Without that check, each requestLayout would set the same
        // height again and trigger another pass.
        val onGlobalLayoutListener = OnGlobalLayoutListener {
            Log.d(TAG, "applyForcedAdjustResize")
            val contentViewHeight = getAdjustResizeContentHeight(window, contentView)
            if (contentViewHeight == 0 || contentView.measuredHeight == contentViewHeight) {
                return@OnGlobalLayoutListener
            }

            Log.d(TAG, "applyForcedAdjustResize : $contentViewHeight")

            val layoutParams = contentView.layoutParams
            // If layoutParams is null, the height stays unchanged, but a layout is still
            // requested.
            layoutParams?.height = contentViewHeight
            contentView.requestLayout()
        }

        val observer = contentView.viewTreeObserver
        // The listener is returned even when it could not be added, so release still receives a
        // non-null value.
        if (observer != null) {
            observer.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
        return onGlobalLayoutListener
    }

    /**
     * The content view is looked up again. It has to be the same view the listener was added to,
     * or the removal does nothing.
     */
    fun releaseForcedAdjustSize(dialog: Dialog, onGlobalLayoutListener: OnGlobalLayoutListener?) {
        val contentView = dialog.findViewById<View?>(android.R.id.content)
        releaseForcedAdjustSize(contentView, onGlobalLayoutListener)
    }

    private fun releaseForcedAdjustSize(contentView: View?, onGlobalLayoutListener: OnGlobalLayoutListener?) {
        Log.d(TAG, "releaseForcedAdjustSize")
        // A null listener comes from the insets or soft-input paths, so there is nothing to undo.
        if (onGlobalLayoutListener == null) {
            Log.d(TAG, "onGlobalLayoutListener == null")
            return
        }

        if (contentView == null) {
            return
        }

        contentView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        // Undoes the fixed height set by the layout listener.
        contentView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView.requestLayout()
    }

    fun getAdjustResizeContentHeight(dialog: Dialog): Int {
        val contentView = dialog.findViewById<View?>(android.R.id.content)
        return getAdjustResizeContentHeight(dialog.window, contentView)
    }

    /**
     * Returns the bottom of the visible display frame minus the content view's top on screen. For
     * example, a frame bottom of 1400 with the content starting at y=100 gives 1300. A null
     * content view leaves the top at 0, so the result is the whole frame bottom. A null window
     * gives 0.
     */
    fun getAdjustResizeContentHeight(window: Window?, contentView: View?): Int {
        var contentViewHeight = 0
        if (window != null && window.decorView != null) {
            val visibleViewRect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(visibleViewRect)
            val globalPosition = IntArray(2)
            contentView?.getLocationOnScreen(globalPosition)
            val screenHeight = visibleViewRect.bottom
            contentViewHeight = screenHeight - globalPosition[1]
        }
        return contentViewHeight
    }

    /**
     * Only non-null arguments change a margin. A view whose layoutParams are not
     * MarginLayoutParams, including a null receiver, is logged and left as it is.
     */
    fun View?.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
        val layoutParams = this?.layoutParams as? MarginLayoutParams ?: run {
            Log.w(TAG, "$this.layoutParams is not MarginLayoutParams")
            return
        }

        if (this == null) {
            return
        }

        if (left != null) {
            layoutParams.leftMargin = left
        }

        if (top != null) {
            layoutParams.topMargin = top
        }

        if (right != null) {
            layoutParams.rightMargin = right
        }

        if (bottom != null) {
            layoutParams.bottomMargin = bottom
        }

        // Assigning the params back through the setter makes the view request a new layout with
        // the changed margins.
        this.layoutParams = layoutParams
    }
}
