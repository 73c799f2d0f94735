/*
 * Takes a one-time snapshot of a display cutout: the four safe insets, the orientation at
 * creation, and the cutout's bounding rects minus those lying within the top or bottom safe band.
 * parse is the only way to create one and returns null for a null cutout; below P, all insets stay
 * 0 and the rect list stays empty.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout
import com.zalvovan.Log

internal class CutoutInfo private constructor(
    activity: Activity,
    displayCutout: DisplayCutout?,
) {
    companion object {
        private val TAG: String = CutoutInfo::class.java.name

        @JvmStatic
        fun parse(activity: Activity, displayCutout: DisplayCutout?): CutoutInfo? {
            return displayCutout?.let {
                CutoutInfo(activity, displayCutout)
            }
        }
    }

    // 진입 시점의 화면 회전 정보
    val screenOrientation = activity.resources.configuration.orientation

    /**
     * Set only in init; 0 when the platform has no cutout support.
     */
    var safeInsetTop = 0
        private set
    var safeInsetBottom = 0
        private set
    var safeInsetLeft = 0
        private set
    var safeInsetRight = 0
        private set
    var notchPositions = listOf<Rect>()
        private set

    // 반드시 화면 회전 진입 후에 객체 생성해야함
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && displayCutout != null) {
            safeInsetTop = displayCutout.safeInsetTop
            safeInsetBottom = displayCutout.safeInsetBottom
            safeInsetLeft = displayCutout.safeInsetLeft
            safeInsetRight = displayCutout.safeInsetRight

            // 현재 화면의 높이를 가져올 것.
            @SuppressLint("ObsoleteSdkInt")
            val screenHeight: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Uses the maximum window height on R and later and the real display metrics
                // before that; the value is used only for the bottom-rect test.
                activity.windowManager.maximumWindowMetrics.bounds.height()
            } else {
                @Suppress("DEPRECATION") val display = activity.windowManager.defaultDisplay
                val realMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                display.getRealMetrics(realMetrics)
                realMetrics.heightPixels
            }

            val rects = mutableListOf<Rect>()
            displayCutout.boundingRects.forEach {
                // safeInset 0이 아닌 값에 대해 수정되어야함
                if (safeInsetTop != 0) {
                    // With a top inset of 80, a rect whose bottom is 80 or less is dropped, while
                    // a bottom of 81 is kept.
                    if (safeInsetTop >= it.bottom) {
                        Log.d(TAG, "skip top notch rect")
                        return@forEach
                    }
                }
                if (safeInsetBottom != 0) {
                    // With a screen height of 2400 and a bottom inset of 100, any rect whose top
                    // is 2300 or more is dropped.
                    if (screenHeight - displayCutout.safeInsetBottom <= it.top) {
                        Log.d(TAG, "skip bottom notch rect")
                        return@forEach
                    }
                }

                rects.add(it)
            }
            notchPositions = rects
        }
        else {
            // Insets stay 0 and notchPositions stays empty in this case.
            Log.w(TAG, "Cutout not supported")
        }
    }


}
