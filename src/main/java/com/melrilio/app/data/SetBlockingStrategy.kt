/*
 * Stores the blocking strategy by its enum constant name, so renaming a constant changes the
 * stored value.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.melrilio.app.blocking.BlockingStrategy
import com.melrilio.app.data.AppPreferencesRepository.Companion.KEY_BLOCKING_STRATEGY

internal fun MutablePreferences.setBlockingStrategy(strategy: BlockingStrategy) {
    set(KEY_BLOCKING_STRATEGY, strategy.name)
}
