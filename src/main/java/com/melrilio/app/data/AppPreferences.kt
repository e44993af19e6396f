/*
 * Holds one immutable snapshot of the blocker's settings and per-app state, and derives blocking
 * decisions from it. Timer checks turn per-app minute limits into seconds and compare them with
 * counted usage seconds. An active master unblock overrides timer expiry and the night block, and
 * a package in blockedPackages never counts as having a timer. Per-day values are keyed by ISO
 * date strings and compared by equality.
 */
package com.melrilio.app.data

import com.melrilio.app.blocking.BlockingStrategy
import com.melrilio.app.util.BetaExpiryManager
import java.time.LocalDate
import java.time.LocalTime

/**
 * The date fields hold LocalDate.toString() values, and their defaults take the current date when
 * the object is built. The timestamp maps and masterUnblockExpiresAt are compared against
 * System.currentTimeMillis() values.
 */
data class AppPreferences(
    val blockedPackages: Set<String> = emptySet(),
    val timerLimits: Map<String, Int> = emptyMap(),
    val timerPriorBlockedPackages: Set<String> = emptySet(),
    val timerLastModifiedDates: Map<String, String> = emptyMap(),
    val blockingEnabled: Boolean = true,
    val appUsageSeconds: Map<String, Long> = emptyMap(),
    val appUsageDate: String = LocalDate.now().toString(),
    val reminderText: String = "Stay focused. This app is blocked.",
    val timerLimitMessage: String = "Your time limit for this app is up for today.",
    val extremelyDistractingLimitMessage: String = "Daily limit reached for this app.",
    val shortsBlockedMessage: String = "YouTube Shorts are blocked",
    val nightBlockMessage: String = "Extremely Distracting Apps are blocked from 10:00 PM to 10:00 AM.",
    val timeNoticeTitle: String = "Time is limited. Make it count.",
    val motto: String = "Build better habits, one day at a time.",
    val backgroundImageUri: String = "",
    val blockingStrategy: BlockingStrategy = BlockingStrategy.ACCESSIBILITY,
    val passwordHash: String = "",
    val onboardingCompleted: Boolean = false,
    val userExtremelyDistractingPackages: Set<String> = emptySet(),
    val nightBlockEdApps: Boolean = false,
    val reminderMilestones: Set<String> = emptySet(),
    val masterUnblockExpiresAt: Long = 0L,
    val masterUnblockUsedMinutesToday: Int = 0,
    val masterUnblockDate: String = LocalDate.now().toString(),
    val blockedTimestamps: Map<String, Long> = emptyMap(),
    val timerSetTimestamps: Map<String, Long> = emptyMap(),
    val userEdAddedTimestamps: Map<String, Long> = emptyMap(),
    val timerExpiredTimestamps: Map<String, Long> = emptyMap(),
    val betaExpired: Boolean = false,
    val betaMaxObservedTime: Long = 0L
) {
    fun isBetaExpired(now: Long = System.currentTimeMillis()): Boolean {
        return BetaExpiryManager.isExpired(this, now)
    }
    // The default expiry of 0L leaves the unblock inactive for any later clock value.
    fun isMasterUnblockActive(now: Long = System.currentTimeMillis()): Boolean =
        masterUnblockExpiresAt > now

    // At most 60 master-unblock minutes per day.
    fun getRemainingMasterUnblockMinutesToday(today: String = LocalDate.now().toString()): Int {
        // Minutes recorded on another date do not count, so 45 minutes used yesterday leaves 60
        // minutes today.
        val used = if (masterUnblockDate == today) masterUnblockUsedMinutesToday else 0
        // Keeps the result non-negative, so a stored 75 used minutes yields 0 rather than -15.
        return (60 - used).coerceAtLeast(0)
    }

    // Grace windows last one minute after the recorded timestamp.
    fun isWithinBlockedGrace(packageName: String, now: Long = System.currentTimeMillis()): Boolean {
        val ts = blockedTimestamps[packageName] ?: return false
        // The range is inclusive and rejects future timestamps. For a timestamp of 1000, a now of
        // 61000 is within grace, while 61001 and 999 are not.
        return (now - ts) in 0L..60_000L
    }
    fun isWithinTimerGrace(packageName: String, now: Long = System.currentTimeMillis()): Boolean {
        val ts = timerSetTimestamps[packageName] ?: return false
        return (now - ts) in 0L..60_000L
    }
    fun isWithinUserEdGrace(packageName: String, now: Long = System.currentTimeMillis()): Boolean {
        val ts = userEdAddedTimestamps[packageName] ?: return false
        return (now - ts) in 0L..60_000L
    }
    fun isWithinTimerExpiredGrace(packageName: String, now: Long = System.currentTimeMillis()): Boolean {
        val ts = timerExpiredTimestamps[packageName] ?: return false
        return (now - ts) in 0L..60_000L
    }

    // Takes the union of the built-in and user sets, so a package in both appears once.
    fun allExtremelyDistractingPackages(): Set<String> = EXTREMELY_DISTRACTING_PACKAGES + userExtremelyDistractingPackages

    fun isExtremelyDistracting(packageName: String): Boolean =
        packageName in allExtremelyDistractingPackages()

    fun isBuiltInExtremelyDistracting(packageName: String): Boolean =
        packageName in EXTREMELY_DISTRACTING_PACKAGES

    // An extremely distracting app always gets a limit, using the default when none is stored,
    // clamped to its range. Any other app gets null, meaning no timer, when its limit is missing
    // or not above 0. Otherwise its limit is clamped to the other-app range.
    fun getEffectiveLimitMinutes(packageName: String): Int? {
        return if (isExtremelyDistracting(packageName)) {
            (timerLimits[packageName] ?: EXTREMELY_DISTRACTING_DEFAULT_LIMIT_MINUTES)
                .coerceIn(EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES, EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES)
        } else {
            timerLimits[packageName]?.takeIf { it > 0 }?.coerceIn(OTHER_APP_MIN_LIMIT_MINUTES, OTHER_APP_MAX_LIMIT_MINUTES)
        }
    }

    // Multiplying by 60L keeps the arithmetic in Long.
    fun getEffectiveLimitSeconds(packageName: String): Long? =
        getEffectiveLimitMinutes(packageName)?.let { it * 60L }

    fun getUsageSeconds(packageName: String): Long =
        appUsageSeconds[packageName] ?: 0L

    // Currently returns exactly the counted usage.
    fun getDisplayedUsageSeconds(packageName: String): Long =
        getUsageSeconds(packageName)

    // The key includes the date, so a milestone shown yesterday reads as not shown today.
    fun hasShownReminder(
        packageName: String,
        milestone: String,
        today: String = LocalDate.now().toString()
    ): Boolean =
        reminderMilestoneKey(packageName, today, milestone) in reminderMilestones

    // Uses the same rule as getEffectiveLimitMinutes for whether a limit exists, so this is true
    // only when that method returns non-null and neither override applies.
    fun hasActiveTimer(packageName: String): Boolean {
        if (isMasterUnblockActive()) return false
        if (packageName in blockedPackages) return false
        return isExtremelyDistracting(packageName) || (timerLimits[packageName] ?: 0) > 0
    }

    fun isTimerExpired(packageName: String): Boolean {
        if (isMasterUnblockActive()) return false
        if (packageName in blockedPackages) return false
        // Example: a 15-minute limit becomes 900 seconds, so exactly 900 used seconds already
        // counts as expired.
        val limitSec = getEffectiveLimitSeconds(packageName) ?: return false
        return getUsageSeconds(packageName) >= limitSec
    }

    // Only extremely distracting apps lock, and only on the date their timer was last changed.
    fun isTimerLockedForToday(packageName: String, today: String = LocalDate.now().toString()): Boolean {
        if (!isExtremelyDistracting(packageName)) return false
        return timerLastModifiedDates[packageName] == today
    }

    // All four conditions must hold, so turning off nightBlockEdApps or starting a master unblock
    // lifts the block at any hour.
    fun isEdNightBlocked(
        packageName: String,
        time: LocalTime = LocalTime.now()
    ): Boolean =
        !isMasterUnblockActive() && nightBlockEdApps && isExtremelyDistracting(packageName) &&
            isWithinEdNightBlockWindow(time)
}
