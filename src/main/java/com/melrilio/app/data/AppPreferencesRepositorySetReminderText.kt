/*
 * Stores the reminder text under its key in the mutable preferences, replacing any earlier text.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_REMINDER_TEXT

internal fun setReminderText(prefs: MutablePreferences, text: String) {
    prefs[KEY_REMINDER_TEXT] = text
}
