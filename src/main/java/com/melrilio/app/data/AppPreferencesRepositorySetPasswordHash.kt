/*
 * Stores the given hash string unchanged under the password hash key, replacing any earlier one.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_PASSWORD_HASH

internal fun setPasswordHash(prefs: MutablePreferences, hash: String) {
    prefs[KEY_PASSWORD_HASH] = hash
}
