/*
 * Keeps the app's settings in one Preferences DataStore named "app_preferences" and publishes them
 * as a Flow of AppPreferences built from the raw data stream. Each suspend setter runs a single
 * dataStore.edit transaction and passes the mutable preferences to a helper that applies the
 * change, so each write lands atomically before collectors of preferencesFlow see it. Map-like
 * settings such as timer limits are stored as string sets of "key=value" entries and converted
 * with the paired helpers in the companion object. Top-level constants and functions set the limit
 * ranges, the built-in extremely distracting package list, the timer reminder milestones and the
 * nightly block window.
 */
package com.melrilio.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melrilio.app.blocking.BlockingStrategy
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow

/**
 * Uses the Context only to reach the shared dataStore delegate, so separate instances built from
 * the same application read and write the same file.
 */
class AppPreferencesRepository(private val context: Context) {

    /**
     * Created once per repository by wrapping dataStore.data, so every collector receives mapped
     * AppPreferences values that follow each committed edit.
     */
    val preferencesFlow: Flow<AppPreferences> = AppPreferencesMappingFlow(context.dataStore.data)

    suspend fun setBlockingEnabled(enabled: Boolean) {
        context.dataStore.edit { it.setBlockingEnabled(enabled) }
    }

    suspend fun setBlockedPackages(packages: Set<String>) {
        context.dataStore.edit { it.setBlockedPackages(packages) }
    }

    suspend fun setTimer(packageName: String, minutes: Int) {
        context.dataStore.edit { prefs -> setTimer(prefs, packageName, minutes) }
    }

    suspend fun removeTimer(packageName: String) {
        context.dataStore.edit { it.removeTimer(packageName) }
    }

    suspend fun setNightBlockEdApps(enabled: Boolean) {
        context.dataStore.edit { setNightBlockEdApps(it, enabled) }
    }

    /**
     * The date defaults to LocalDate.now() in ISO yyyy-MM-dd form, taken when the call is made, so
     * the record is tied to the device's current calendar day unless a caller supplies another
     * date.
     */
    suspend fun markReminderMilestoneShown(
        packageName: String,
        milestone: String,
        today: String = LocalDate.now().toString()
    ) {
        context.dataStore.edit { it.markReminderMilestoneShown(packageName, today, milestone) }
    }

    suspend fun addUserExtremelyDistractingPackage(packageName: String) {
        // Blank names and built-in packages are rejected before any edit opens; built-ins are
        // already part of currentEdPackages, so storing them again would add nothing.
        if (packageName.isBlank() || packageName in EXTREMELY_DISTRACTING_PACKAGES) return
        context.dataStore.edit { it.addUserExtremelyDistractingPackage(packageName) }
    }

    suspend fun removeUserExtremelyDistractingPackage(packageName: String) {
        // Built-in packages cannot be removed; currentEdPackages unions them back in regardless,
        // so returning early skips a write that could not change the effective set.
        if (packageName in EXTREMELY_DISTRACTING_PACKAGES) return
        context.dataStore.edit { it.removeUserExtremelyDistractingPackage(packageName) }
    }

    suspend fun setReminderText(text: String) {
        context.dataStore.edit { setReminderText(it, text) }
    }

    suspend fun setTimerLimitMessage(text: String) {
        context.dataStore.edit { setTimerLimitMessageEdit(text, it) }
    }

    suspend fun setExtremelyDistractingLimitMessage(text: String) {
        context.dataStore.edit { setExtremelyDistractingLimitMessage(it, text) }
    }

    suspend fun setShortsBlockedMessage(text: String) {
        context.dataStore.edit { setShortsBlockedMessage(it, text) }
    }

    suspend fun setNightBlockMessage(text: String) {
        context.dataStore.edit { setNightBlockMessage(it, text) }
    }

    suspend fun setTimeNoticeTitle(text: String) {
        context.dataStore.edit { setTimeNoticeTitle(it, text) }
    }

    suspend fun setBackgroundImageUri(uri: String) {
        context.dataStore.edit { it.setBackgroundImageUri(uri) }
    }

    suspend fun setBlockingStrategy(strategy: BlockingStrategy) {
        context.dataStore.edit { it.setBlockingStrategy(strategy) }
    }

    suspend fun setMotto(text: String) {
        context.dataStore.edit { setMotto(it, text) }
    }

    suspend fun setPasswordHash(hash: String) {
        context.dataStore.edit { setPasswordHash(it, hash) }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit { setOnboardingCompleted(it, completed) }
    }

    suspend fun updateAppUsage(packageName: String, seconds: Long, date: String) {
        context.dataStore.edit { updateAppUsageEdit(packageName, seconds, date, it) }
    }

    suspend fun resetAppUsage(packageName: String) {
        context.dataStore.edit { it.resetAppUsage(packageName) }
    }

    suspend fun activateMasterUnblock(durationMinutes: Int) {
        // The date is fixed before the edit starts, so the value handed to the helper matches the
        // moment of the call.
        val today = LocalDate.now().toString()
        context.dataStore.edit { it.activateMasterUnblock(today, durationMinutes) }
    }

    suspend fun cancelMasterUnblock() {
        context.dataStore.edit { it.cancelMasterUnblock() }
    }

    suspend fun resetDailyUsageIfNeeded(today: String = LocalDate.now().toString()) {
        context.dataStore.edit { it.resetDailyUsageIfNeeded(today) }
    }

    suspend fun setBetaExpired(expired: Boolean) {
        context.dataStore.edit { it.setBetaExpired(expired) }
    }

    // Records the highest system clock time ever observed by the app.
    suspend fun recordObservedTime(timestamp: Long) {
        // Zero and negative timestamps return without opening an edit, so they never reach
        // storage.
        if (timestamp <= 0L) return
        context.dataStore.edit { it.recordObservedTime(timestamp) }
    }

    companion object {
        const val YOUTUBE_PACKAGE = "com.google.android.youtube"

        internal val KEY_BLOCKING_ENABLED = booleanPreferencesKey("blocking_enabled")
        internal val KEY_BLOCKED_PACKAGES = stringSetPreferencesKey("blocked_packages")
        /**
         * Entries have the form "package=minutes" and are parsed with toTimerMap.
         */
        internal val KEY_TIMER_LIMITS = stringSetPreferencesKey("timer_limits")
        internal val KEY_TIMER_PRIOR_BLOCKED = stringSetPreferencesKey("timer_prior_blocked")
        internal val KEY_TIMER_LAST_MODIFIED = stringSetPreferencesKey("timer_last_modified")
        internal val KEY_REMINDER_TEXT = stringPreferencesKey("reminder_text")
        internal val KEY_TIMER_LIMIT_MESSAGE = stringPreferencesKey("timer_limit_message")
        /**
         * DataStore finds values by this stored name, which differs from the constant's name;
         * renaming the string would leave previously saved messages unread.
         */
        internal val KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE = stringPreferencesKey("tirst_limit_message")
        internal val KEY_SHORTS_BLOCKED_MESSAGE = stringPreferencesKey("shorts_blocked_message")
        internal val KEY_NIGHT_BLOCK_MESSAGE = stringPreferencesKey("night_block_message")
        internal val KEY_TIME_NOTICE_TITLE = stringPreferencesKey("time_notice_title")
        internal val KEY_BACKGROUND_IMAGE_URI = stringPreferencesKey("background_image_uri")
        internal val KEY_BLOCKING_STRATEGY = stringPreferencesKey("blocking_strategy")
        internal val KEY_MOTTO = stringPreferencesKey("motto")
        internal val KEY_APP_USAGE_SECONDS = stringSetPreferencesKey("app_usage_seconds")
        internal val KEY_APP_USAGE_DATE = stringPreferencesKey("app_usage_date")
        internal val KEY_PASSWORD_HASH = stringPreferencesKey("password_hash")
        internal val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        internal val KEY_USER_ED_PACKAGES = stringSetPreferencesKey("user_extremely_distracting_packages")
        internal val KEY_NIGHT_BLOCK_ED = booleanPreferencesKey("night_block_ed_apps")
        internal val KEY_REMINDER_MILESTONES = stringSetPreferencesKey("reminder_milestones")
        internal val KEY_MASTER_UNBLOCK_EXPIRES_AT = longPreferencesKey("master_unblock_expires_at")
        internal val KEY_MASTER_UNBLOCK_USED_MINUTES = intPreferencesKey("master_unblock_used_minutes")
        internal val KEY_MASTER_UNBLOCK_DATE = stringPreferencesKey("master_unblock_date")
        internal val KEY_BETA_EXPIRED = booleanPreferencesKey("beta_expired")
        internal val KEY_BETA_MAX_OBSERVED_TIME = longPreferencesKey("beta_max_observed_time")
        internal val KEY_BLOCKED_TIMESTAMPS = stringSetPreferencesKey("blocked_timestamps")
        internal val KEY_TIMER_TIMESTAMPS = stringSetPreferencesKey("timer_timestamps")
        internal val KEY_USER_ED_TIMESTAMPS = stringSetPreferencesKey("user_ed_timestamps")
        internal val KEY_TIMER_EXPIRED_TIMESTAMPS = stringSetPreferencesKey("timer_expired_timestamps")

        // Built-in extremely distracting packages plus the ones the user added.
        internal fun currentEdPackages(prefs: Preferences): Set<String> =
            EXTREMELY_DISTRACTING_PACKAGES + (prefs[KEY_USER_ED_PACKAGES] ?: emptySet())

        /**
         * A limit is always returned for extremely distracting packages: the stored minutes, or 15
         * when none is stored, clamped to 1..20. For other packages only a positive stored value
         * counts, clamped to 1..60, and null means no limit. For example, a stored 30 for an
         * extremely distracting app becomes 20, giving 1200; a stored 90 for another app becomes
         * 60, giving 3600; a stored 0 for another app gives null, while for an extremely
         * distracting app it clamps up to 1, giving 60.
         */
        internal fun getEffectiveLimitSecondsForPrefs(prefs: Preferences, packageName: String): Long? {
            val isEd = packageName in currentEdPackages(prefs)
            val timerLimits = toTimerMap(prefs[KEY_TIMER_LIMITS] ?: emptySet())
            val limitMinutes = if (isEd) {
                (timerLimits[packageName] ?: EXTREMELY_DISTRACTING_DEFAULT_LIMIT_MINUTES).coerceIn(EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES, EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES)
            } else {
                timerLimits[packageName]?.takeIf { it > 0 }?.coerceIn(OTHER_APP_MIN_LIMIT_MINUTES, OTHER_APP_MAX_LIMIT_MINUTES)
            }
            // Minutes are widened to Long before the multiply by 60.
            return limitMinutes?.let { it * 60L }
        }

        /**
         * Matches the "package|date|milestone" form built by reminderMilestoneKey; the trailing
         * pipe in the prefix keeps "com.foo" from also dropping entries for "com.foobar".
         */
        internal fun withoutPackageReminders(set: Set<String>, packageName: String): Set<String> {
            val prefix = "$packageName|"
            return set.filterNot { it.startsWith(prefix) }.toSet()
        }

        /**
         * Splits on every '=', so an entry with no '=' or with more than one maps its first part
         * to an empty string; when two entries share a key, associate keeps the last one.
         */
        internal fun toStringMap(set: Set<String>): Map<String, String> = set.associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to parts[1] else parts[0] to ""
        }

        internal fun toStringSet(map: Map<String, String>): Set<String> =
            map.map { (key, value) -> "$key=$value" }.toSet()

        /**
         * Non-numeric values become 0, and a malformed entry such as "a=b=c" keeps the whole entry
         * as its key, unlike toStringMap and toLongMap, which keep only the part before the first
         * '='.
         */
        internal fun toTimerMap(set: Set<String>): Map<String, Int> = set.associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to (parts[1].toIntOrNull() ?: 0) else entry to 0
        }

        internal fun toTimerSet(map: Map<String, Int>): Set<String> =
            map.map { (packageName, minutes) -> "$packageName=$minutes" }.toSet()

        /**
         * Same parsing as toTimerMap with Long values: "pkg=abc" gives 0 and an entry without
         * exactly one '=' keeps the whole text as its key.
         */
        internal fun toUsageMap(set: Set<String>): Map<String, Long> = set.associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to (parts[1].toLongOrNull() ?: 0L) else entry to 0L
        }

        internal fun toUsageSet(map: Map<String, Long>): Set<String> =
            map.map { (packageName, seconds) -> "$packageName=$seconds" }.toSet()

        /**
         * Malformed entries keep only the text before the first '=' as their key and get 0.
         */
        internal fun toLongMap(set: Set<String>): Map<String, Long> = set.associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to (parts[1].toLongOrNull() ?: 0L) else parts[0] to 0L
        }

        internal fun toLongSet(map: Map<String, Long>): Set<String> =
            map.map { (key, value) -> "$key=$value" }.toSet()
    }
}

/**
 * The preferencesDataStore delegate is declared at top level, which gives one DataStore per
 * process for this file name; that sharing is what keeps concurrent edits from different callers
 * consistent.
 */
internal val Context.dataStore by preferencesDataStore(name = "app_preferences")

/**
 * getEffectiveLimitSecondsForPrefs uses the extremely distracting range and default and the
 * other-app range, with all values in minutes.
 */
const val EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES = 1
const val EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES = 20
const val EXTREMELY_DISTRACTING_DEFAULT_LIMIT_MINUTES = 15
const val LIMITED_SOCIAL_MIN_LIMIT_MINUTES = 1
const val LIMITED_SOCIAL_MAX_LIMIT_MINUTES = 20
const val LIMITED_SOCIAL_DEFAULT_LIMIT_MINUTES = 15
const val OTHER_APP_MIN_LIMIT_MINUTES = 1
const val OTHER_APP_MAX_LIMIT_MINUTES = 60
/**
 * These are the values returned by dueTimerReminderMilestone and the milestone part of
 * reminderMilestoneKey.
 */
const val TIMER_REMINDER_START = "start"
const val TIMER_REMINDER_FIVE_MINUTES = "five_minutes"
const val TIMER_REMINDER_ONE_MINUTE = "one_minute"
/**
 * The window crosses midnight, running from 22:00 to 10:00 the next morning.
 */
const val ED_NIGHT_BLOCK_START_HOUR = 22
const val ED_NIGHT_BLOCK_END_HOUR = 10
/**
 * The hours in this text are written out by hand and do not follow the two hour constants above.
 */
const val ED_NIGHT_BLOCK_MESSAGE = "Extremely Distracting Apps are blocked from 10:00 PM to 10:00 AM."

/**
 * currentEdPackages adds the user's own entries to these, and the add and remove methods refuse to
 * change them.
 */
val EXTREMELY_DISTRACTING_PACKAGES = setOf(
    "com.instagram.android",
    "com.zhiliaoapp.musically",
    "com.ss.android.ugc.trill",
    "com.zhiliaoapp.musically.go",
    "com.reddit.frontpage",
    "com.snapchat.android",
    "com.twitter.android",
    "com.twitter.android.lite",
    "com.discord",
    "com.discord.canary",
    "com.facebook.katana",
    "com.facebook.lite",
    "com.instagram.barcelona",
    "com.pinterest",
    "tv.twitch.android.app",
    "xyz.blueskyweb.app",
    "com.tumblr",
    "com.bereal.ft"
)

val ALWAYS_BLOCKED_PACKAGES: Set<String> = emptySet()

internal fun reminderMilestoneKey(packageName: String, date: String, milestone: String): String =
    "$packageName|$date|$milestone"

/**
 * Compares the time left before and after one usage update and reports the first threshold
 * crossed, so each call returns at most one milestone. Start wins whenever there was no earlier
 * usage. The five-minute check only applies to limits of at least 10 minutes, and the one-minute
 * check only to limits of at least 5. For example, a 15-minute limit (900 s) going from 500 to 650
 * used seconds moves from 400 to 250 remaining and gives five_minutes. If one update jumps from
 * 400 to 30 remaining, five_minutes is returned and one_minute is not reported for that step.
 */
internal fun dueTimerReminderMilestone(
    limitMinutes: Int,
    previousUsedSeconds: Long,
    currentUsedSeconds: Long
): String? {
    val limitSeconds = limitMinutes.toLong() * 60L
    // Clamping at zero means an overrun counts as zero remaining rather than a negative value, so
    // once both values reach zero no threshold can be crossed again.
    val previousRemaining = (limitSeconds - previousUsedSeconds).coerceAtLeast(0L)
    val currentRemaining = (limitSeconds - currentUsedSeconds).coerceAtLeast(0L)
    return when {
        previousUsedSeconds <= 0L -> TIMER_REMINDER_START
        limitMinutes >= 10 && previousRemaining > 300L && currentRemaining <= 300L -> {
            TIMER_REMINDER_FIVE_MINUTES
        }
        limitMinutes >= 5 && previousRemaining > 60L && currentRemaining <= 60L -> {
            TIMER_REMINDER_ONE_MINUTE
        }
        else -> null
    }
}

fun isWithinEdNightBlockWindow(time: LocalTime = LocalTime.now()): Boolean {
    val blockStart = LocalTime.of(ED_NIGHT_BLOCK_START_HOUR, 0)
    val blockEnd = LocalTime.of(ED_NIGHT_BLOCK_END_HOUR, 0)
    // The start is inclusive and the end is exclusive, joined by OR because the window wraps past
    // midnight: 23:00 and 09:59 are inside, while 10:00 and 21:59 are outside.
    return !time.isBefore(blockStart) || time.isBefore(blockEnd)
}
