package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.recordObservedTime(timestamp: Long) {
    val previousMax = this[AppPreferencesRepository.KEY_BETA_MAX_OBSERVED_TIME] ?: 0L
    // Keeping the maximum means an earlier timestamp never lowers the stored value.
    val nextMax = maxOf(previousMax, timestamp)
    this[AppPreferencesRepository.KEY_BETA_MAX_OBSERVED_TIME] = nextMax
    // Once the latest observed time reaches the beta cutoff, the beta stays expired.
    if (nextMax >= 1798761600000L) {
        // Nothing here sets the flag back to false.
        this[AppPreferencesRepository.KEY_BETA_EXPIRED] = true
    }
}
