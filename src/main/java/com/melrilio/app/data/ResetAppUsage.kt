/*
 * Resets one package's usage for the day so it starts counting again. It drops the package's
 * reminder milestones and its timer-expired timestamp, and leaves its limits and block settings as
 * they are.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_APP_USAGE_SECONDS
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_REMINDER_MILESTONES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_EXPIRED_TIMESTAMPS
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.toUsageMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toUsageSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.withoutPackageReminders

internal fun MutablePreferences.resetAppUsage(packageName: String) {
    val usage = toUsageMap(get(KEY_APP_USAGE_SECONDS) ?: emptySet()).toMutableMap()
    // Zero is stored rather than the entry being removed, so the package still has a usage entry
    // of 0.
    usage[packageName] = 0L
    set(KEY_APP_USAGE_SECONDS, toUsageSet(usage))
    set(KEY_REMINDER_MILESTONES, withoutPackageReminders(get(KEY_REMINDER_MILESTONES) ?: emptySet(), packageName))

    // Removing the expired timestamp lets the timer treat the package as not yet expired.
    val expired = toLongMap(get(KEY_TIMER_EXPIRED_TIMESTAMPS) ?: emptySet()).toMutableMap()
    expired.remove(packageName)
    set(KEY_TIMER_EXPIRED_TIMESTAMPS, toLongSet(expired))
}
