/*
 * Holds one app's package name, label, distraction flags, block and timer settings, and two
 * usage-second counts as a data class.
 */
package com.melrilio.app.ui.main

data class BlockableApp(
    val packageName: String,
    val label: String,
    val isExtremelyDistracting: Boolean,
    val isBuiltInExtremelyDistracting: Boolean,
    val isBlocked: Boolean,
    val hasTimer: Boolean,
    val timerMinutes: Int,
    val isTimerLockedForToday: Boolean,
    val isTimerExpired: Boolean,
    val usageSeconds: Long,
    val displayedUsageSeconds: Long
)
