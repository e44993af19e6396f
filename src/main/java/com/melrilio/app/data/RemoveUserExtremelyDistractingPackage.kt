/*
 * Removes a package from the user's extremely distracting list and clears the state kept only for
 * that status: its timestamp and its reminder milestones. Any timer limit it already has is pulled
 * into the range used for other apps. Removing a package that is not in the list leaves the stored
 * sets as they were.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_REMINDER_MILESTONES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_LIMITS
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_USER_ED_PACKAGES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_USER_ED_TIMESTAMPS
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.toTimerMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toTimerSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.withoutPackageReminders

internal fun MutablePreferences.removeUserExtremelyDistractingPackage(packageName: String) {
    // A missing key counts as an empty set, so removal still writes an empty set back.
    val users = (get(KEY_USER_ED_PACKAGES) ?: emptySet()).toMutableSet()
    users.remove(packageName)
    set(KEY_USER_ED_PACKAGES, users)

    val timestamps = toLongMap(get(KEY_USER_ED_TIMESTAMPS) ?: emptySet()).toMutableMap()
    timestamps.remove(packageName)
    set(KEY_USER_ED_TIMESTAMPS, toLongSet(timestamps))

    val timerLimits = toTimerMap(get(KEY_TIMER_LIMITS) ?: emptySet()).toMutableMap()
    // Only an existing limit is clamped and none is added. For example, a limit above
    // OTHER_APP_MAX_LIMIT_MINUTES drops to that maximum.
    timerLimits[packageName]?.let { timerLimits[packageName] = it.coerceIn(OTHER_APP_MIN_LIMIT_MINUTES, OTHER_APP_MAX_LIMIT_MINUTES) }
    set(KEY_TIMER_LIMITS, toTimerSet(timerLimits))

    set(KEY_REMINDER_MILESTONES, withoutPackageReminders(get(KEY_REMINDER_MILESTONES) ?: emptySet(), packageName))
}
