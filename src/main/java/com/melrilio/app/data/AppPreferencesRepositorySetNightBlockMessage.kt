/*
 * Stores the message under the night block message key, overwriting any text held there before.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_NIGHT_BLOCK_MESSAGE

internal fun setNightBlockMessage(prefs: MutablePreferences, message: String) {
    prefs[KEY_NIGHT_BLOCK_MESSAGE] = message
}
