/*
 * Starts a master unblock within a daily minute budget, recording its expiry time, the minutes
 * used and the day those minutes count toward.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.activateMasterUnblock(today: String, durationMinutes: Int) {
    val storedDate = this[AppPreferencesRepository.KEY_MASTER_UNBLOCK_DATE] ?: today
    val usedToday = if (storedDate == today) {
        this[AppPreferencesRepository.KEY_MASTER_UNBLOCK_USED_MINUTES] ?: 0
    } else {
        0
    }
    // Daily budget of 60 minutes; a single unblock lasts between 10 and 60 minutes.
    val remaining = (60 - usedToday).coerceAtLeast(0)
    // Capping after clamping can go below 10: with 55 minutes used, a 30-minute request gets 5,
    // and with 60 used it gets 0 and nothing is written.
    val allowedRequested = durationMinutes.coerceIn(10, 60).coerceAtMost(remaining)
    if (allowedRequested <= 0) return

    val expiresAt = System.currentTimeMillis() + allowedRequested * 60_000L
    this[AppPreferencesRepository.KEY_MASTER_UNBLOCK_EXPIRES_AT] = expiresAt
    this[AppPreferencesRepository.KEY_MASTER_UNBLOCK_USED_MINUTES] = usedToday + allowedRequested
    this[AppPreferencesRepository.KEY_MASTER_UNBLOCK_DATE] = today
}
