/*
 * Records a package's usage seconds and date inside a preferences edit, and stamps the moment
 * usage first reaches that package's effective limit.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * seconds replaces the stored value rather than adding to it. The date is overwritten on every
 * call, and other packages' entries are kept.
 */
internal fun updateAppUsageEdit(packageName: String, seconds: Long, date: String, prefs: MutablePreferences) {
    val usage = AppPreferencesRepository.toUsageMap(prefs[AppPreferencesRepository.KEY_APP_USAGE_SECONDS] ?: emptySet()).toMutableMap()
    usage[packageName] = seconds
    prefs[AppPreferencesRepository.KEY_APP_USAGE_SECONDS] = AppPreferencesRepository.toUsageSet(usage)
    prefs[AppPreferencesRepository.KEY_APP_USAGE_DATE] = date

    // The limit is read after the usage write, from the same edit. A null result means no limit
    // applies, so nothing is stamped.
    val limitSeconds = AppPreferencesRepository.getEffectiveLimitSecondsForPrefs(prefs, packageName)
    if (limitSeconds != null && seconds >= limitSeconds) {
        val expired = AppPreferencesRepository.toLongMap(prefs[AppPreferencesRepository.KEY_TIMER_EXPIRED_TIMESTAMPS] ?: emptySet()).toMutableMap()
        // Only the first crossing is stamped. With a 600 s limit, a call at 600 s records the time
        // and a later call at 700 s keeps it.
        if (!expired.containsKey(packageName)) {
            expired[packageName] = System.currentTimeMillis()
            prefs[AppPreferencesRepository.KEY_TIMER_EXPIRED_TIMESTAMPS] = AppPreferencesRepository.toLongSet(expired)
        }
    }
}
