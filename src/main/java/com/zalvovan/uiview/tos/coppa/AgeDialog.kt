/*
 * Shows one age-gate dialog at a time, kept in the dialog field that isShowing, setProgress,
 * setVisible and dismiss act on. show builds it on the UI thread. Tapping the date text opens a
 * date picker, and the button passes the picked date and age to the listener. Back cancels the
 * dialog, clearing the field and calling onFailed.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.zalvovan.Configuration
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.tos.TosUtil
import java.util.Calendar

/** The age gate: the player picks a birth date and confirms; back cancels. */
internal object AgeDialog {
    interface Listener {
        fun onOpened()
        fun onFailed()
        /** True keeps the dialog open (the caller dismisses it later). */
        fun onClosed(birthDate: String, age: Int): Boolean
    }

    private var dialog: Dialog? = null

    val isShowing: Boolean
        get() = dialog != null

    fun show(activity: Activity?, listener: Listener) {
        // A missing or finishing activity cannot host a dialog, so the listener fails at once.
        if (activity == null || activity.isFinishing) {
            listener.onFailed()
            return
        }
        activity.runOnUiThread {
            val d = Dialog(activity, Configuration.UIVIEW_DEFAULT_THEME)
            d.setContentView(R.layout.nm_tos_cpp_age)
            TosUtil.setImmersiveMode(d.window, TosUtil.isImmersiveMode(activity.window))
            val text = d.findViewById<TextView>(R.id.nm_tos_cpp_age_text)
            var birthDate: String? = null
            // Stays -1 until a date is picked; the button ignores taps while birthDate is null.
            var age = -1
            text.setOnClickListener {
                // The picker opens on the last picked date, or on today the first time.
                val c = TosUtil.parseCalendar(birthDate) ?: Calendar.getInstance()
                val picker = DatePickerDialog(activity, { _, year, month, day ->
                    val picked = Calendar.getInstance().apply { set(year, month, day) }
                    birthDate = TosUtil.parseDateString(picked)
                    age = TosUtil.parseAge(picked)
                    text.text = birthDate
                    d.findViewById<View>(R.id.nm_tos_cpp_age_text_small).visibility = View.VISIBLE
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                // No birth date after today can be picked.
                picker.datePicker.maxDate = System.currentTimeMillis()
                picker.show()
            }
            d.findViewById<View>(R.id.nm_tos_cpp_age_button).setOnClickListener {
                val date = birthDate ?: return@setOnClickListener
                if (!listener.onClosed(date, age)) dismiss()
            }
            d.setOnCancelListener {
                dialog = null
                listener.onFailed()
            }
            dialog = d
            d.show()
            // onOpened runs on the UI thread, after the dialog is shown.
            listener.onOpened()
        }
    }

    fun setProgress(isProgress: Boolean) {
        dialog?.run {
            findViewById<View>(R.id.nm_tos_cpp_age_progress).visibility = if (isProgress) View.VISIBLE else View.GONE
            // The button is disabled while progress shows, so the choice cannot be sent twice.
            findViewById<View>(R.id.nm_tos_cpp_age_button).isEnabled = !isProgress
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    fun setVisible(isVisible: Boolean) {
        // Hiding keeps the dialog and its picked date, while dismiss drops the dialog.
        dialog?.run { if (isVisible) show() else hide() }
    }
}
