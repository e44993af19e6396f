/*
 * Writes the timer limit message inside a preferences edit, replacing any earlier text.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setTimerLimitMessageEdit(text: String, prefs: MutablePreferences) {
    prefs[AppPreferencesRepository.KEY_TIMER_LIMIT_MESSAGE] = text
}
