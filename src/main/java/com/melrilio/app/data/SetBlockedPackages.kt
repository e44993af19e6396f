package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BLOCKED_PACKAGES
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BLOCKED_TIMESTAMPS
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIMER_LIMITS
import com.melrilio.app.data.AppPreferencesRepository.Companion.currentEdPackages
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongMap
import com.melrilio.app.data.AppPreferencesRepository.Companion.toLongSet
import com.melrilio.app.data.AppPreferencesRepository.Companion.toTimerMap

/**
 * Replaces the whole blocked set. With input {a, b}, where b is not ED and has limit 30, only {a}
 * is stored.
 */
internal fun MutablePreferences.setBlockedPackages(packages: Set<String>) {
    val edPackages = currentEdPackages(this)
    val timerLimits = toTimerMap(get(KEY_TIMER_LIMITS) ?: emptySet())
    // ED packages are always kept; others only when they have no positive timer limit
    val newBlocked = packages.filter { pkg ->
        pkg in edPackages || (timerLimits[pkg] ?: 0) <= 0
    }.toSet()

    // Update blocked packages
    set(KEY_BLOCKED_PACKAGES, newBlocked)

    // Update timestamps: add new ones, remove old ones
    val now = System.currentTimeMillis()
    // Existing timestamps are kept, so a package that stays blocked keeps its original block time.
    val timestamps = toLongMap(get(KEY_BLOCKED_TIMESTAMPS) ?: emptySet()).toMutableMap()

    // Add timestamps for newly blocked packages
    newBlocked.forEach { pkg ->
        if (!timestamps.containsKey(pkg)) {
            // Every newly blocked package gets the same now value.
            timestamps[pkg] = now
        }
    }

    // Remove timestamps for unblocked packages
    timestamps.keys.retainAll(newBlocked)

    set(KEY_BLOCKED_TIMESTAMPS, toLongSet(timestamps))
}
