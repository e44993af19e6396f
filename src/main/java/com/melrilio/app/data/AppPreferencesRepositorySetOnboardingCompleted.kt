/*
 * Stores the completion flag under the onboarding key, so a later call with false overwrites an
 * earlier true.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_ONBOARDING_COMPLETED

internal fun setOnboardingCompleted(prefs: MutablePreferences, completed: Boolean) {
    prefs[KEY_ONBOARDING_COMPLETED] = completed
}
