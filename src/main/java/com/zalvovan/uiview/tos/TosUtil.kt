/*
 * Helpers for the terms-of-service screens. They switch a window in and out of full-screen
 * immersive mode and report whether it is in that mode, with one path below API 30 using legacy
 * system-UI flags and another from API 30 using the insets controller. They also convert between
 * Calendar and "yyyy/MM/dd" strings in the default locale, and compute a whole-year age from a
 * birth date. parseDateString and parseCalendar share one pattern, so a string produced by one can
 * be read back by the other. The object holds no state, and each date call builds its own
 * SimpleDateFormat.
 */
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
        // A null window makes the call do nothing.
        window?.let { w ->
            var flags: Int
            // Below API 30, the legacy flags give an immersive sticky, fullscreen, hidden-navigation
            // layout; SYSTEM_UI_FLAG_VISIBLE clears every flag at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (immersiveMode) {
                    flags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
                } else {
                    flags = View.SYSTEM_UI_FLAG_VISIBLE
                }
                w.decorView.systemUiVisibility = flags
                return
            }
            // The controller can be null; then the hide and show calls are skipped, but the
            // window-level settings below are still applied.
            val controller = w.decorView.windowInsetsController
            if (immersiveMode) {
                controller?.hide(WindowInsets.Type.statusBars())
                controller?.hide(WindowInsets.Type.navigationBars())
            } else {
                controller?.show(WindowInsets.Type.statusBars())
                controller?.show(WindowInsets.Type.navigationBars())
            }
            // Only entering immersive mode changes these two settings; showing the bars again
            // leaves them as they were last set.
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
        // A null window or decor view is reported as immersive (true).
        val decorView: View? = window?.decorView
        if (decorView != null) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val insets = decorView.rootWindowInsets
                // Without root insets (for example, a view not yet attached) the method also
                // answers true.
                if (insets == null) {
                    true
                } else {
                    // True unless both bars are visible; a hidden status bar with a visible
                    // navigation bar still counts as immersive.
                    !(insets.isVisible(WindowInsets.Type.statusBars()) && insets.isVisible(WindowInsets.Type.navigationBars()))
                }
            } else {
                (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0
            }
        }
        return true
    }

    /**
     * Formats rather than parses: the calendar's time becomes a four-digit year, then a
     * zero-padded month and day, separated by slashes.
     */
    public fun parseDateString(calendar: Calendar): String? {
        try {
            // The default locale applies to both formatting and parsing.
            return SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(calendar.getTime())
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
            // The default parser is lenient, so out-of-range fields roll over, and any text after
            // a matched date is ignored.
            val date = SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(dateString)
            if (date != null) {
                // The result is midnight of the parsed day in the default time zone.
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
     * Age is the year difference, reduced by one if this year's birthday has not yet come.
     */
    public fun parseAge(calendar: Calendar): Int {
        val birthYear = calendar.get(Calendar.YEAR)
        val birthMonth = calendar.get(Calendar.MONTH)
        val birthDay = calendar.get(Calendar.DAY_OF_MONTH)
        val today = Calendar.getInstance()
        val age = today.get(Calendar.YEAR) - birthYear
        // Month times 100 plus day orders dates within a year, since days never reach 100: birth
        // month index 5, day 20 gives 520, today 510, so one is subtracted; equal values count as
        // birthday reached.
        if ((birthMonth * 100) + birthDay > (today.get(Calendar.MONTH) * 100) + today.get(Calendar.DAY_OF_MONTH)) {
            return age - 1
        }
        return age
    }
}
