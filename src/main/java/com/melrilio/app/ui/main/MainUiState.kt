/*
 * Bundles password, onboarding, permission, preference, app-list and device-owner values into one
 * immutable state object.
 */
package com.melrilio.app.ui.main

import com.melrilio.app.data.AppPreferences
import com.melrilio.app.util.PermissionStatus

/**
 * Every field has a default, so MainUiState() starts with isReady and isUnlocked false,
 * showOnboarding true and both lists empty.
 */
data class MainUiState(
    val isReady: Boolean = false,
    val hasPassword: Boolean = false,
    val isUnlocked: Boolean = false,
    val passwordError: String? = null,
    val showOnboarding: Boolean = true,
    val onboardingCompleted: Boolean = false,
    val permissionStatuses: List<PermissionStatus> = emptyList(),
    val preferences: AppPreferences = AppPreferences(),
    val blockableApps: List<BlockableApp> = emptyList(),
    val isDeviceOwner: Boolean = false
)
