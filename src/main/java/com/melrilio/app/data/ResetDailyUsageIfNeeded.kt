/*
 * Clears the daily counters when the stored date differs from today. App usage and master unblock
 * minutes each keep their own date and reset on their own.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_APP_USAGE_DATE
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_APP_USAGE_SECONDS
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_MASTER_UNBLOCK_DATE
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_MASTER_UNBLOCK_USED_MINUTES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_REMINDER_MILESTONES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_EXPIRED_TIMESTAMPS

internal fun MutablePreferences.resetDailyUsageIfNeeded(today: String) {
    // A missing date counts as today, so nothing is cleared and no date is written. The check is
    // plain string inequality, so any different value triggers a reset, including an earlier one.
    val storedAppDate = this[KEY_APP_USAGE_DATE] ?: today
    if (storedAppDate != today) {
        this[KEY_APP_USAGE_SECONDS] = emptySet()
        this[KEY_APP_USAGE_DATE] = today
        // Clear all milestone keys
        this[KEY_REMINDER_MILESTONES] = emptySet()
        // Expired timer flags reset daily
        this[KEY_TIMER_EXPIRED_TIMESTAMPS] = emptySet()
    }

    val storedMasterDate = this[KEY_MASTER_UNBLOCK_DATE] ?: today
    if (storedMasterDate != today) {
        this[KEY_MASTER_UNBLOCK_USED_MINUTES] = 0
        this[KEY_MASTER_UNBLOCK_DATE] = today
    }
}
