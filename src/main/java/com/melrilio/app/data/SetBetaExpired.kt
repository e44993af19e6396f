/*
 * Writes the beta-expired flag, overwriting whatever value was stored before.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BETA_EXPIRED

internal fun MutablePreferences.setBetaExpired(expired: Boolean) {
    this[KEY_BETA_EXPIRED] = expired
}
