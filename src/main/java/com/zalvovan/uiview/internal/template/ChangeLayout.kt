package com.zalvovan.uiview.internal.template

import android.app.Dialog
import android.util.Size
import android.view.DisplayCutout
import android.view.ViewGroup
import com.zalvovan.uiview.internal.manager.ViewManager

/** The old cutout hook of view managers; it does nothing unless a subclass overrides it. */
@Deprecated("4.9.0.1")
open class BaseCutoutManager {
    open fun init(mainFrame: ViewGroup?) {}
    open fun isOverride(): Boolean = false
    open fun onChangedCutout(cutout: DisplayCutout) {}
}

/**
 * isChangedOrientation is false on the first layout, since no earlier cutout info exists then.
 */
data class ChangeLayoutData(
    val orientation: Int,
    val rotation: Int,
    val cutout: DisplayCutout?,
    val isKeyboardShowing: Boolean,
    val isChangedOrientation: Boolean,
    val rootSize: Size,
    val contentSize: Size,
    val isImmersiveMode: Boolean,
)

/** Called with the window sizes: stores the cutout, fixes keyboard flags and hands the layout change to the view manager. */
internal class RequestChangeLayoutCallback(
    private val orientation: Int,
    private val rotation: Int,
    private val displayCutout: DisplayCutout?,
    private val isKeyboardShowing: Boolean,
    private val viewManager: BaseViewManager,
    private val dialog: Dialog,
    private val isImmersiveMode: Boolean,
) : (Size, Size) -> Unit {
    override fun invoke(rootSize: Size, contentSize: Size) {
        // Read before it is replaced, so the orientation is compared with the previous layout.
        val previous = viewManager.cutoutInfo
        // Without an owner activity the previous cutout info is kept.
        dialog.ownerActivity?.let { viewManager.cutoutInfo = CutoutInfo.parse(it, displayCutout) }
        // Keyboard flags are fixed before the layout change is dispatched.
        viewManager.fixKeyboardIssues(dialog, isImmersiveMode, isKeyboardShowing)
        (viewManager as? ViewManager)?.dispatchChangeLayout(ChangeLayoutData(orientation, rotation, displayCutout,
            isKeyboardShowing, previous != null && previous.screenOrientation != orientation, rootSize, contentSize, isImmersiveMode))
    }
}
