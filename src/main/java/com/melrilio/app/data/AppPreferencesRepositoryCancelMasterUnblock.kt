/*
 * Ends a master unblock by zeroing its expiry; minutes already used stay counted.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.cancelMasterUnblock() {
    this[AppPreferencesRepository.KEY_MASTER_UNBLOCK_EXPIRES_AT] = 0L
}
