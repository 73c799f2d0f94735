package com.zalvovan.uiview.tos

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.zalvovan.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Helpers for system-bar visibility and for converting "yyyy/MM/dd" dates to and from Calendar.
 */
internal object TosUtil {
    private const val DATE_FORMAT = "yyyy/MM/dd"
    private const val TAG = "TosUtil"

    /**
     * Set ImmersiveMode(FullScreen)
     *
     * @param window Activity's window
     * @param immersiveMode Whether to hide the status bar and the navigation bar or not
     */
    public fun setImmersiveMode(window: Window?, immersiveMode: Boolean) {
        window?.let { w ->
            var flags: Int
            // Below API 30, 5894 is the combined legacy flag mask for an immersive sticky,
            // fullscreen, hidden-navigation layout; 0 clears every flag at once.
            if (Build.VERSION.SDK_INT < 30) {
                if (immersiveMode) {
                    flags = 5894
                } else {
                    flags = 0
                }
                w.decorView.systemUiVisibility = flags
                return
            }
            val controller = w.decorView.windowInsetsController
            if (immersiveMode) {
                controller?.hide(WindowInsets.Type.statusBars())
                controller?.hide(WindowInsets.Type.navigationBars())
            } else {
                controller?.show(WindowInsets.Type.statusBars())
                controller?.show(WindowInsets.Type.navigationBars())
            }
            // Showing the bars does not restore setDecorFitsSystemWindows(true) or reset the swipe
            // behavior; only hiding changes them.
            if (immersiveMode) {
                w.setDecorFitsSystemWindows(false)
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Check if it is now in ImmersiveMode or not.
     *
     * @param window Activity's window
     * @return true/false
     */
    public fun isImmersiveMode(window: Window?): Boolean {
        // With no window, no decor view or no insets yet, this reports immersive.
        val decorView: View? = window?.decorView
        if (decorView != null) {
            return if (Build.VERSION.SDK_INT >= 30) {
                val insets = decorView.rootWindowInsets
                // Insets are null until the view is attached, so this case is treated as
                // immersive.
                if (insets == null) {
                    true
                } else {
                    // Immersive means at least one of the two bar types is hidden, not both.
                    !(insets.isVisible(WindowInsets.Type.statusBars()) && insets.isVisible(WindowInsets.Type.navigationBars()))
                }
            } else {
                (decorView.systemUiVisibility and 1024) != 0
            }
        }
        return true
    }

    public fun parseDateString(calendar: Calendar): String? {
        try {
            // The pattern matches DATE_FORMAT, and the default locale applies to both formatting
            // and parsing.
            return SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(calendar.getTime())
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "parseDateString failed")
            return null
        }
    }

    public fun parseCalendar(dateString: String?): Calendar? {
        if (dateString == null) {
            return null
        }
        try {
            // Lenient parsing is in effect, so an out-of-range value such as "2020/13/40" rolls
            // over into a later date instead of failing.
            val date = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).parse(dateString)
            if (date != null) {
                val calendar = Calendar.getInstance()
                calendar.setTime(date)
                return calendar
            }
            return null
        } catch (e: ParseException) {
            Log.w(TAG, "dateString : " + dateString)
            return null
        }
    }

    /**
     * Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH.
     */
    public fun parseAge(calendar: Calendar): Int {
        val bYear = calendar.get(1)
        val bMonth = calendar.get(2)
        val bDate = calendar.get(5)
        val today = Calendar.getInstance()
        val age = today.get(1) - bYear
        // Month*100+day orders dates within a year. For example, a birth date of 2000/06/15 gives
        // 515 (months are zero-based) and today 2024/03/01 gives 201, so the age is 24-1=23.
        if ((bMonth * 100) + bDate > (today.get(2) * 100) + today.get(5)) {
            return age - 1
        }
        return age
    }
}
