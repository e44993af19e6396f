/*
 * Stores the message under the shorts-blocked message key, overwriting any earlier message in the
 * mutable preferences.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_SHORTS_BLOCKED_MESSAGE

internal fun setShortsBlockedMessage(prefs: MutablePreferences, message: String) {
    prefs[KEY_SHORTS_BLOCKED_MESSAGE] = message
}
