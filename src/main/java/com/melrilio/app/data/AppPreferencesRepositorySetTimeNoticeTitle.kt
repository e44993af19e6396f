/*
 * Stores the title under the time notice title key, overwriting any earlier title in the
 * preferences.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_TIME_NOTICE_TITLE

internal fun setTimeNoticeTitle(prefs: MutablePreferences, title: String) {
    prefs[KEY_TIME_NOTICE_TITLE] = title
}
