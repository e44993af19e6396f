/*
 * Removes a package's timer and clears its limit, reminder milestones and timer timestamp. It then
 * sets whether the package stays blocked from the prior-blocked set and the current blocked set.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.removeTimer(packageName: String) {
    val currentEd = AppPreferencesRepository.currentEdPackages(this)
    // Packages returned by currentEdPackages keep their timer, so the call returns before writing
    // anything.
    if (packageName in currentEd) return

    val currentLimits = AppPreferencesRepository.toTimerMap(this[AppPreferencesRepository.KEY_TIMER_LIMITS].orEmpty())
        .toMutableMap()
    currentLimits.remove(packageName)
    this[AppPreferencesRepository.KEY_TIMER_LIMITS] = AppPreferencesRepository.toTimerSet(currentLimits)
    this[AppPreferencesRepository.KEY_REMINDER_MILESTONES] = AppPreferencesRepository.withoutPackageReminders(
        this[AppPreferencesRepository.KEY_REMINDER_MILESTONES].orEmpty(),
        packageName
    )

    val currentTimestamps = AppPreferencesRepository.toLongMap(this[AppPreferencesRepository.KEY_TIMER_TIMESTAMPS].orEmpty())
        .toMutableMap()
    currentTimestamps.remove(packageName)
    this[AppPreferencesRepository.KEY_TIMER_TIMESTAMPS] = AppPreferencesRepository.toLongSet(currentTimestamps)

    val priorBlocked = this[AppPreferencesRepository.KEY_TIMER_PRIOR_BLOCKED].orEmpty().toMutableSet()
    // remove returns true only if the package was in the prior-blocked set, and the entry is
    // dropped either way.
    val wasBlockedBeforeTimer = priorBlocked.remove(packageName)
    this[AppPreferencesRepository.KEY_TIMER_PRIOR_BLOCKED] = priorBlocked

    // Keep the package blocked if it was blocked before the timer or is still blocked now.
    val blocked = this[AppPreferencesRepository.KEY_BLOCKED_PACKAGES].orEmpty().toMutableSet()
    if (wasBlockedBeforeTimer || packageName in blocked) {
        blocked.add(packageName)
    } else {
        blocked.remove(packageName)
    }
    this[AppPreferencesRepository.KEY_BLOCKED_PACKAGES] = blocked
}
