/*
 * Marks a package as user-chosen extremely distracting. It adds the package to the set, stamps
 * when it was added, makes sure it has a timer limit within range, and drops its stored reminder
 * milestones. Each collection is read, changed as a copy and written back under the same key.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.addUserExtremelyDistractingPackage(packageName: String) {
    val currentUserEd = this[AppPreferencesRepository.KEY_USER_ED_PACKAGES].orEmpty().toMutableSet()
    currentUserEd.add(packageName)
    this[AppPreferencesRepository.KEY_USER_ED_PACKAGES] = currentUserEd

    val currentTimestamps = AppPreferencesRepository.toLongMap(
        this[AppPreferencesRepository.KEY_USER_ED_TIMESTAMPS].orEmpty()
    ).toMutableMap()
    // Adding a package again overwrites its earlier timestamp.
    currentTimestamps[packageName] = System.currentTimeMillis()
    this[AppPreferencesRepository.KEY_USER_ED_TIMESTAMPS] = AppPreferencesRepository.toLongSet(currentTimestamps)

    // Default limit of 15 minutes, kept within 1..20 minutes.
    val currentLimits = AppPreferencesRepository.toTimerMap(
        this[AppPreferencesRepository.KEY_TIMER_LIMITS].orEmpty()
    ).toMutableMap()
    // An existing limit is kept but pulled into range, so 30 becomes 20, while a missing limit
    // gets the default.
    currentLimits[packageName] = (currentLimits[packageName] ?: EXTREMELY_DISTRACTING_DEFAULT_LIMIT_MINUTES)
        .coerceIn(EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES, EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES)
    this[AppPreferencesRepository.KEY_TIMER_LIMITS] = AppPreferencesRepository.toTimerSet(currentLimits)

    this[AppPreferencesRepository.KEY_REMINDER_MILESTONES] =
        AppPreferencesRepository.withoutPackageReminders(
            this[AppPreferencesRepository.KEY_REMINDER_MILESTONES].orEmpty(),
            packageName
        )
}
