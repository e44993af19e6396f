/*
 * Maps each stored preferences snapshot into one AppPreferences value and emits it to the wrapped
 * downstream collector, one value per snapshot, keeping no state between calls. A few fields are
 * derived rather than copied. The built-in and user extremely distracting sets are merged, timer
 * limits are clamped, packages that have a timer are moved out of the blocked set, and master
 * unblock usage is reset when its stored date is not today. Every other field is read straight
 * from its key, with a fixed default when the key is absent.
 */
package com.melrilio.app.data

import androidx.datastore.preferences.core.Preferences

import com.melrilio.app.blocking.BlockingStrategy

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMappingCollector(
    private val collector: FlowCollector<AppPreferences>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Declared var because built-in packages are stripped from it next, so
        // userExtremelyDistractingPackages only ever holds the user's own additions.
        var userEdPackages = prefs[AppPreferencesRepository.KEY_USER_ED_PACKAGES] ?: emptySet()
        // Example: a stored set {x, y} where y is built in becomes {x}, while the effective set
        // below still contains y.
        userEdPackages = userEdPackages - EXTREMELY_DISTRACTING_PACKAGES
        val effectiveEdPackages = EXTREMELY_DISTRACTING_PACKAGES + userEdPackages
        val timerLimits = AppPreferencesRepository.toTimerMap(prefs[AppPreferencesRepository.KEY_TIMER_LIMITS] ?: emptySet())
        // timerLimits stays untouched because the loop below reads the original stored value for
        // extremely distracting packages after they are removed from timerMap.
        val timerMap = timerLimits
            .toMutableMap()
            .apply {
                // Extremely distracting packages are removed before clamping, so the other-app
                // range is never applied to them.
                keys.filter { it in effectiveEdPackages }.forEach { remove(it) }
                // mapValues builds a new map that is written back with put, so each remaining
                // limit ends up within OTHER_APP_MIN_LIMIT_MINUTES..OTHER_APP_MAX_LIMIT_MINUTES.
                mapValues { it.value.coerceIn(OTHER_APP_MIN_LIMIT_MINUTES, OTHER_APP_MAX_LIMIT_MINUTES) }.forEach { (pkg, mins) -> put(pkg, mins) }
            }
        // Extremely distracting apps always have a limit, taken from the stored value and capped tighter
        effectiveEdPackages.forEach { pkg ->
            timerMap[pkg] = (timerLimits[pkg] ?: EXTREMELY_DISTRACTING_DEFAULT_LIMIT_MINUTES).coerceIn(EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES, EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES)
        }
        val blockedSet = prefs[AppPreferencesRepository.KEY_BLOCKED_PACKAGES] ?: emptySet()
        val today = LocalDate.now().toString()
        // A missing date falls back to today, so any stored used minutes are still counted.
        val unblockDate = prefs[AppPreferencesRepository.KEY_MASTER_UNBLOCK_DATE] ?: today
        // Used minutes only carry over when the stored date matches today, so a new day reads as
        // zero without any write.
        val unblockTodayUsed = if (unblockDate == today) (prefs[AppPreferencesRepository.KEY_MASTER_UNBLOCK_USED_MINUTES] ?: 0) else 0
        // A blocked package survives only if it is extremely distracting or has no timer. Example:
        // blocked {a, b} where only a has a timer and neither is extremely distracting gives {b}.
        val cleanedBlocked = blockedSet.filter { it in effectiveEdPackages || !timerMap.containsKey(it) }.toSet()
        // Continuing that example, a is added to the stored prior set, so the package is tracked
        // there rather than dropped.
        val priorTimerBlocked = (prefs[AppPreferencesRepository.KEY_TIMER_PRIOR_BLOCKED] ?: emptySet()) + blockedSet.filter { it in timerMap && it !in effectiveEdPackages }
        // blockingEnabled defaults to true while onboarding, night blocking and beta flags default
        // to false, so a fresh install starts with blocking on.
        collector.emit(AppPreferences(
            blockedPackages = cleanedBlocked,
            timerLimits = timerMap,
            timerPriorBlockedPackages = priorTimerBlocked,
            timerLastModifiedDates = AppPreferencesRepository.toStringMap(prefs[AppPreferencesRepository.KEY_TIMER_LAST_MODIFIED] ?: emptySet()),
            blockingEnabled = prefs[AppPreferencesRepository.KEY_BLOCKING_ENABLED] ?: true,
            appUsageSeconds = AppPreferencesRepository.toUsageMap(prefs[AppPreferencesRepository.KEY_APP_USAGE_SECONDS] ?: emptySet()),
            appUsageDate = prefs[AppPreferencesRepository.KEY_APP_USAGE_DATE] ?: today,
            reminderText = prefs[AppPreferencesRepository.KEY_REMINDER_TEXT] ?: "Stay focused. This app is blocked.",
            timerLimitMessage = prefs[AppPreferencesRepository.KEY_TIMER_LIMIT_MESSAGE] ?: "Your time limit for this app is up for today.",
            extremelyDistractingLimitMessage = prefs[AppPreferencesRepository.KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE] ?: "Daily limit reached for this app.",
            shortsBlockedMessage = prefs[AppPreferencesRepository.KEY_SHORTS_BLOCKED_MESSAGE] ?: "YouTube Shorts are blocked",
            nightBlockMessage = prefs[AppPreferencesRepository.KEY_NIGHT_BLOCK_MESSAGE] ?: "Extremely Distracting Apps are blocked from 10:00 PM to 10:00 AM.",
            timeNoticeTitle = prefs[AppPreferencesRepository.KEY_TIME_NOTICE_TITLE] ?: "Time is limited. Make it count.",
            motto = prefs[AppPreferencesRepository.KEY_MOTTO] ?: "Build better habits, one day at a time.",
            backgroundImageUri = prefs[AppPreferencesRepository.KEY_BACKGROUND_IMAGE_URI] ?: "",
            blockingStrategy = BlockingStrategy.fromName(prefs[AppPreferencesRepository.KEY_BLOCKING_STRATEGY]),
            passwordHash = prefs[AppPreferencesRepository.KEY_PASSWORD_HASH] ?: "",
            onboardingCompleted = prefs[AppPreferencesRepository.KEY_ONBOARDING_COMPLETED] ?: false,
            userExtremelyDistractingPackages = userEdPackages,
            nightBlockEdApps = prefs[AppPreferencesRepository.KEY_NIGHT_BLOCK_ED] ?: false,
            reminderMilestones = prefs[AppPreferencesRepository.KEY_REMINDER_MILESTONES] ?: emptySet(),
            masterUnblockExpiresAt = prefs[AppPreferencesRepository.KEY_MASTER_UNBLOCK_EXPIRES_AT] ?: 0L,
            masterUnblockUsedMinutesToday = unblockTodayUsed,
            masterUnblockDate = unblockDate,
            blockedTimestamps = AppPreferencesRepository.toLongMap(prefs[AppPreferencesRepository.KEY_BLOCKED_TIMESTAMPS] ?: emptySet()),
            timerSetTimestamps = AppPreferencesRepository.toLongMap(prefs[AppPreferencesRepository.KEY_TIMER_TIMESTAMPS] ?: emptySet()),
            userEdAddedTimestamps = AppPreferencesRepository.toLongMap(prefs[AppPreferencesRepository.KEY_USER_ED_TIMESTAMPS] ?: emptySet()),
            timerExpiredTimestamps = AppPreferencesRepository.toLongMap(prefs[AppPreferencesRepository.KEY_TIMER_EXPIRED_TIMESTAMPS] ?: emptySet()),
            betaExpired = prefs[AppPreferencesRepository.KEY_BETA_EXPIRED] ?: false,
            betaMaxObservedTime = prefs[AppPreferencesRepository.KEY_BETA_MAX_OBSERVED_TIME] ?: 0L
        ))
    }
}
