/*
 * Stores the text in the mutable preferences under the extremely distracting limit message key,
 * overwriting any earlier value.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE

internal fun setExtremelyDistractingLimitMessage(prefs: MutablePreferences, message: String) {
    prefs[KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE] = message
}
