/*
 * Sets a minute limit for one package on the given mutable preferences, clamping it to a range
 * that depends on whether the package is in the current extremely distracting set. For packages
 * outside that set, it also takes the package out of the blocked set and records in a
 * prior-blocked set whether it had been blocked. It then stamps the package with today's date and
 * the current epoch millis and clears its reminder milestones, so all of these keys change in the
 * same preferences object.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BLOCKED_PACKAGES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_REMINDER_MILESTONES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_LAST_MODIFIED
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_LIMITS
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_PRIOR_BLOCKED
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_TIMESTAMPS
import com.melrilio.app.data.AppPreferencesRepository.Companion.currentEdPackages
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.toStringMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toStringSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.toTimerMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toTimerSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.withoutPackageReminders
import java.time.LocalDate

internal fun setTimer(prefs: MutablePreferences, packageName: String, minutes: Int) {
    // This is the ISO yyyy-MM-dd form produced by LocalDate.toString, taken in the device's
    // default time zone.
    val todayStr = LocalDate.now().toString()
    val currentEd = currentEdPackages(prefs)

    // Extremely distracting apps → accepted from 1 up to 20 min.
    // All other apps → accepted from 1 up to 60 min.
    val clamped = if (packageName in currentEd) minutes.coerceIn(EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES, EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES)
        else minutes.coerceIn(OTHER_APP_MIN_LIMIT_MINUTES, OTHER_APP_MAX_LIMIT_MINUTES)

    // Timers are stored as a string set, so the set is decoded to a map, changed and encoded back,
    // and a missing key counts as no timers. hadTimer must be read before the put, because
    // afterwards it would always be true.
    val timerMap = toTimerMap(prefs[KEY_TIMER_LIMITS] ?: emptySet()).toMutableMap()
    val hadTimer = packageName in timerMap
    timerMap[packageName] = clamped
    prefs[KEY_TIMER_LIMITS] = toTimerSet(timerMap)

    // A timer replaces a hard block for non-extremely-distracting apps;
    // whether the app was blocked before is remembered.
    val blocked = (prefs[KEY_BLOCKED_PACKAGES] ?: emptySet()).toMutableSet()
    // Extremely distracting packages keep their blocked status and prior record untouched.
    if (packageName !in currentEd) {
        val prior = (prefs[KEY_TIMER_PRIOR_BLOCKED] ?: emptySet()).toMutableSet()
        // A timed app is no longer blocked, so a new limit keeps the record made with its first one.
        if (blocked.contains(packageName)) prior.add(packageName) else if (!hadTimer) prior.remove(packageName)
        // For example, a blocked app is added to the record. An unblocked app setting its first
        // timer has any stale record removed. An unblocked app changing an existing timer keeps
        // its record.
        prefs[KEY_TIMER_PRIOR_BLOCKED] = prior
        blocked.remove(packageName)
        prefs[KEY_BLOCKED_PACKAGES] = blocked
    }

    // The last-change date for each package is kept as an encoded string set, like the timer map.
    val mods = toStringMap(prefs[KEY_TIMER_LAST_MODIFIED] ?: emptySet()).toMutableMap()
    mods[packageName] = todayStr
    prefs[KEY_TIMER_LAST_MODIFIED] = toStringSet(mods)
    val stamps = toLongMap(prefs[KEY_TIMER_TIMESTAMPS] ?: emptySet()).toMutableMap()
    // Epoch millis give a finer stamp of the same change.
    stamps[packageName] = System.currentTimeMillis()
    prefs[KEY_TIMER_TIMESTAMPS] = toLongSet(stamps)
    // Clears this package's reminder milestones and writes the remaining set back.
    prefs[KEY_REMINDER_MILESTONES] = withoutPackageReminders(
        prefs[KEY_REMINDER_MILESTONES] ?: emptySet(), packageName)
}
