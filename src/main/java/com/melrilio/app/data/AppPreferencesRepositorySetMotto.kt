/*
 * Stores the motto string under the motto key, overwriting whatever the preferences held before.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_MOTTO

internal fun setMotto(prefs: MutablePreferences, motto: String) {
    prefs[KEY_MOTTO] = motto
}
