/*
 * Merges each promotion's open history kept under two older key prefixes into its current history,
 * then deletes the older entries. Without an application context it does nothing.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.core.ActivityManager

/** Moves the open history of the two older key formats into the current one (PromotionPreference). */
object PromotionHistoryManager {
    private val OLD_PREFIXES = listOf("Promotion_open_history_", PromotionPreference.KEY_OPEN_HISTORY2 + "_")

    fun migrateHistory() {
        val context = ActivityManager.getInstance().applicationContext ?: return
        val preference = PromotionPreference.with(context)
        val pids = preference.preference.keys.mapNotNull { key -> OLD_PREFIXES.firstOrNull { key.startsWith(it) }?.let { key.removePrefix(it) } }
        for (pid in pids.toSet()) {
            val history = preference.getHistory(pid)
            // Entries already in the current history win. The second old format is read before the
            // first, so where both hold a key, the second format's value is kept.
            for (old in listOf(preference.getOldHistory2(pid), preference.getOldHistory1(pid))) {
                old.keys().forEach { if (!history.has(it)) history.put(it, old.get(it)) }
            }
            preference.setHistory(pid, history)
            preference.removeOldHistory(pid)
        }
    }
}
