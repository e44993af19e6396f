/*
 * Wraps a preferences flow so that each collector receives AppPreferences, with mapping done per
 * emission by AppPreferencesMappingCollector.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMappingFlow(
    private val source: Flow<Preferences>,
) : Flow<AppPreferences> {
    override suspend fun collect(collector: FlowCollector<AppPreferences>) {
        source.collect(AppPreferencesMappingCollector(collector))
    }
}
