/*
 * Stores the given background image URI string as it is, without checking it.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BACKGROUND_IMAGE_URI

internal fun MutablePreferences.setBackgroundImageUri(uri: String) {
    this[KEY_BACKGROUND_IMAGE_URI] = uri
}
