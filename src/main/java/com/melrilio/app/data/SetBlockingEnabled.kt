/*
 * Writes the blocking-enabled flag, overwriting whatever value was stored before.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BLOCKING_ENABLED

internal fun MutablePreferences.setBlockingEnabled(enabled: Boolean) {
    this[KEY_BLOCKING_ENABLED] = enabled
}
