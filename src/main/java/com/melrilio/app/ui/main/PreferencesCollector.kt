/*
 * Turns each preferences snapshot into MainViewModel's blockable-app list and related flags. Every
 * emission rebuilds the whole list from the cached baseApps plus user-added distracting packages,
 * and each per-app flag is read from that snapshot.
 */
package com.melrilio.app.ui.main

import com.melrilio.app.data.AppPreferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PreferencesCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<AppPreferences> {
    override suspend fun emit(prefs: AppPreferences) {
        // The first emission pays for the PackageManager query behind baseApps, on
        // viewModelScope's main dispatcher.
        val baseApps = viewModel.baseApps
        val basePackages = baseApps.map { it.packageName }.toSet()
        // User-added packages not already listed, other than this app, are appended after the
        // sorted list. Each is labelled from fallbackLabels or with its package name.
        val extraEd = prefs.userExtremelyDistractingPackages
            .filter { it !in basePackages && it != viewModel.app.packageName }
        val listedApps = (baseApps + extraEd.map { MainViewModel.InstalledApp(it, fallbackLabels[it] ?: it) })
        // The limit is 0 when none applies, and expired is true only while a timer is active.
        val blockable = listedApps.map { info ->
            BlockableApp(
                info.packageName,
                info.label,
                prefs.isExtremelyDistracting(info.packageName),
                prefs.isBuiltInExtremelyDistracting(info.packageName),
                prefs.blockedPackages.contains(info.packageName),
                prefs.hasActiveTimer(info.packageName),
                prefs.getEffectiveLimitMinutes(info.packageName) ?: 0,
                prefs.isTimerLockedForToday(info.packageName),
                prefs.hasActiveTimer(info.packageName) && prefs.isTimerExpired(info.packageName),
                prefs.getUsageSeconds(info.packageName),
                prefs.getDisplayedUsageSeconds(info.packageName)
            )
        }
        // The first emission sets isReady, which the onboarding rule below depends on.
        viewModel._uiState.update { state ->
            state.copy(
                isReady = true,
                hasPassword = prefs.passwordHash.isNotBlank(),
                // Onboarding visibility is only derived from preferences on the first load
                showOnboarding = if (!state.isReady) !prefs.onboardingCompleted else state.showOnboarding,
                onboardingCompleted = prefs.onboardingCompleted,
                preferences = prefs,
                blockableApps = blockable
            )
        }
    }
}
