/*
 * Stores the enabled flag under KEY_NIGHT_BLOCK_ED in the mutable preferences, replacing any
 * earlier flag.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_NIGHT_BLOCK_ED

internal fun setNightBlockEdApps(prefs: MutablePreferences, enabled: Boolean) {
    prefs[KEY_NIGHT_BLOCK_ED] = enabled
}
