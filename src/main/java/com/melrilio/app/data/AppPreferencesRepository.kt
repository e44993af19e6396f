package com.melrilio.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.melrilio.app.blocking.BlockingStrategy
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppPreferencesRepository(private val context: Context) {

    val preferencesFlow: Flow<AppPreferences> = context.dataStore.data.map { prefs ->
        AppPreferences(
            blockingEnabled = prefs[KEY_BLOCKING_ENABLED] ?: true,
            blockedPackages = prefs[KEY_BLOCKED_PACKAGES] ?: emptySet(),
            timerLimitsMinutes = prefs[KEY_TIMER_LIMITS]?.toTimerMap() ?: emptyMap(),
            reminderText = prefs[KEY_REMINDER_TEXT]
                ?: "Open the app only if it matches your productive plan.",
            timerLimitMessage = prefs[KEY_TIMER_LIMIT_MESSAGE]
                ?: "Timed limit reached. Blocked until reset at 04:00.",
            extremelyDistractingLimitMessage = prefs[KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE]
                ?: "Daily limit reached for an extremely distracting app.",
            shortsBlockedMessage = prefs[KEY_SHORTS_BLOCKED_MESSAGE]
                ?: "YouTube Shorts are blocked while blocking is active.",
            nightBlockMessage = prefs[KEY_NIGHT_BLOCK_MESSAGE]
                ?: "Beheersde apps blocked till 07:00.",
            timeNoticeTitle = prefs[KEY_TIME_NOTICE_TITLE]
                ?: "For A better tomorrow, rest now",
            backgroundImageUri = prefs[KEY_BACKGROUND_IMAGE_URI] ?: "",
            blockingStrategy = prefs[KEY_BLOCKING_STRATEGY]
                ?.runCatching { BlockingStrategy.valueOf(this) }
                ?.getOrNull()
                ?: BlockingStrategy.Door,
            usageSecondsByPackage = prefs[KEY_APP_USAGE_SECONDS]?.toUsageMap() ?: emptyMap(),
            usageDate = prefs[KEY_APP_USAGE_DATE],
            motto = prefs[KEY_MOTTO] ?: "fuck you if you want to edit my motto jokes aside welcome!! UNUBSCRIBE ASAP!",
            passwordHash = prefs[KEY_PASSWORD_HASH] ?: "",
            onboardingCompleted = prefs[KEY_ONBOARDING_COMPLETED] ?: false,
            userExtremelyDistractingPackages = prefs[KEY_USER_ED_PACKAGES] ?: emptySet(),
            nightBlockExtremelyDistractingApps = prefs[KEY_NIGHT_BLOCK_ED] ?: false,
            reminderTriggeredMilestones = prefs[KEY_REMINDER_MILESTONES] ?: emptySet(),
            masterUnblockExpiresAt = prefs[KEY_MASTER_UNBLOCK_EXPIRES_AT] ?: 0L,
            masterUnblockUsedMinutes = prefs[KEY_MASTER_UNBLOCK_USED_MINUTES] ?: 0,
            betaExpired = prefs[KEY_BETA_EXPIRED] ?: false
        )
    }

    suspend fun setBlockingEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_BLOCKING_ENABLED] = enabled }
    }

    suspend fun setBlockedPackages(packages: Set<String>) {
        context.dataStore.edit { it[KEY_BLOCKED_PACKAGES] = packages }
    }

    suspend fun setTimer(packageName: String, minutes: Int) {
        context.dataStore.edit { prefs ->
            val updated = (prefs[KEY_TIMER_LIMITS]?.toTimerMap() ?: emptyMap()).toMutableMap()
            updated[packageName] = minutes
            prefs[KEY_TIMER_LIMITS] = updated.toTimerSet()
        }
    }

    suspend fun removeTimer(packageName: String) {
        context.dataStore.edit { prefs ->
            val updated = (prefs[KEY_TIMER_LIMITS]?.toTimerMap() ?: emptyMap()).toMutableMap()
            updated.remove(packageName)
            prefs[KEY_TIMER_LIMITS] = updated.toTimerSet()
        }
    }

    suspend fun setNightBlockEdApps(enabled: Boolean) {
        context.dataStore.edit { it[KEY_NIGHT_BLOCK_ED] = enabled }
    }

    suspend fun markReminderMilestoneShown(
        packageName: String,
        milestone: String,
        today: String = LocalDate.now().toString()
    ) {
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_REMINDER_MILESTONES] ?: emptySet()
            prefs[KEY_REMINDER_MILESTONES] = current.withoutPackageReminders(packageName) +
                "$packageName|$today|$milestone"
        }
    }

    suspend fun addUserExtremelyDistractingPackage(packageName: String) {
        if (packageName.isBlank() || packageName in EXTREMELY_DISTRACTING_PACKAGES) return
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_USER_ED_PACKAGES] ?: emptySet()
            prefs[KEY_USER_ED_PACKAGES] = current + packageName
        }
    }

    suspend fun removeUserExtremelyDistractingPackage(packageName: String) {
        if (packageName in EXTREMELY_DISTRACTING_PACKAGES) return
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_USER_ED_PACKAGES] ?: emptySet()
            prefs[KEY_USER_ED_PACKAGES] = current - packageName
        }
    }

    suspend fun setReminderText(text: String) {
        context.dataStore.edit { it[KEY_REMINDER_TEXT] = text }
    }

    suspend fun setTimerLimitMessage(text: String) {
        context.dataStore.edit { it[KEY_TIMER_LIMIT_MESSAGE] = text }
    }

    suspend fun setExtremelyDistractingLimitMessage(text: String) {
        context.dataStore.edit { it[KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE] = text }
    }

    suspend fun setShortsBlockedMessage(text: String) {
        context.dataStore.edit { it[KEY_SHORTS_BLOCKED_MESSAGE] = text }
    }

    suspend fun setNightBlockMessage(text: String) {
        context.dataStore.edit { it[KEY_NIGHT_BLOCK_MESSAGE] = text }
    }

    suspend fun setTimeNoticeTitle(text: String) {
        context.dataStore.edit { it[KEY_TIME_NOTICE_TITLE] = text }
    }

    suspend fun setBackgroundImageUri(uri: String) {
        context.dataStore.edit { it[KEY_BACKGROUND_IMAGE_URI] = uri }
    }

    suspend fun setBlockingStrategy(strategy: BlockingStrategy) {
        context.dataStore.edit { it[KEY_BLOCKING_STRATEGY] = strategy.name }
    }

    suspend fun setMotto(text: String) {
        context.dataStore.edit { it[KEY_MOTTO] = text }
    }

    suspend fun setPasswordHash(hash: String) {
        context.dataStore.edit { it[KEY_PASSWORD_HASH] = hash }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit { it[KEY_ONBOARDING_COMPLETED] = completed }
    }

    suspend fun updateAppUsage(packageName: String, seconds: Long, date: String) {
        context.dataStore.edit { prefs ->
            val currentDate = prefs[KEY_APP_USAGE_DATE]
            val usage = if (currentDate == date) {
                (prefs[KEY_APP_USAGE_SECONDS]?.toUsageMap() ?: emptyMap()).toMutableMap()
            } else {
                mutableMapOf()
            }
            usage[packageName] = seconds
            prefs[KEY_APP_USAGE_SECONDS] = usage.toUsageSet()
            prefs[KEY_APP_USAGE_DATE] = date
        }
    }

    suspend fun resetAppUsage(packageName: String) {
        context.dataStore.edit { prefs ->
            val usage = (prefs[KEY_APP_USAGE_SECONDS]?.toUsageMap() ?: emptyMap()).toMutableMap()
            usage.remove(packageName)
            prefs[KEY_APP_USAGE_SECONDS] = usage.toUsageSet()
        }
    }

    suspend fun activateMasterUnblock(durationMinutes: Int) {
        val today = LocalDate.now().toString()
        context.dataStore.edit { prefs ->
            prefs[KEY_MASTER_UNBLOCK_DATE] = today
            prefs[KEY_MASTER_UNBLOCK_USED_MINUTES] = durationMinutes
            prefs[KEY_MASTER_UNBLOCK_EXPIRES_AT] = System.currentTimeMillis() + durationMinutes * 60_000L
        }
    }

    suspend fun cancelMasterUnblock() {
        context.dataStore.edit { prefs ->
            prefs[KEY_MASTER_UNBLOCK_EXPIRES_AT] = 0L
        }
    }

    suspend fun resetDailyUsageIfNeeded(today: String = LocalDate.now().toString()) {
        context.dataStore.edit { prefs ->
            if (prefs[KEY_APP_USAGE_DATE] != today) {
                prefs[KEY_APP_USAGE_SECONDS] = emptySet()
                prefs[KEY_APP_USAGE_DATE] = today
            }
        }
    }

    suspend fun setBetaExpired(expired: Boolean) {
        context.dataStore.edit { it[KEY_BETA_EXPIRED] = expired }
    }

    // Records the highest system clock time ever observed by the app.
    suspend fun recordObservedTime(timestamp: Long) {
        if (timestamp <= 0L) return
        context.dataStore.edit { prefs ->
            val previous = prefs[KEY_BETA_MAX_OBSERVED_TIME] ?: 0L
            if (timestamp > previous) {
                prefs[KEY_BETA_MAX_OBSERVED_TIME] = timestamp
            }
        }
    }

    companion object {
        const val YOUTUBE_PACKAGE = "com.google.android.youtube"

        private val KEY_BLOCKING_ENABLED = booleanPreferencesKey("blocking_enabled")
        private val KEY_BLOCKED_PACKAGES = stringSetPreferencesKey("blocked_packages")
        private val KEY_TIMER_LIMITS = stringSetPreferencesKey("timer_limits")
        private val KEY_TIMER_PRIOR_BLOCKED = stringSetPreferencesKey("timer_prior_blocked")
        private val KEY_TIMER_LAST_MODIFIED = stringSetPreferencesKey("timer_last_modified")
        private val KEY_REMINDER_TEXT = stringPreferencesKey("reminder_text")
        private val KEY_TIMER_LIMIT_MESSAGE = stringPreferencesKey("timer_limit_message")
        private val KEY_EXTREMELY_DISTRACTING_LIMIT_MESSAGE = stringPreferencesKey("tirst_limit_message")
        private val KEY_SHORTS_BLOCKED_MESSAGE = stringPreferencesKey("shorts_blocked_message")
        private val KEY_NIGHT_BLOCK_MESSAGE = stringPreferencesKey("night_block_message")
        private val KEY_TIME_NOTICE_TITLE = stringPreferencesKey("time_notice_title")
        private val KEY_BACKGROUND_IMAGE_URI = stringPreferencesKey("background_image_uri")
        private val KEY_BLOCKING_STRATEGY = stringPreferencesKey("blocking_strategy")
        private val KEY_MOTTO = stringPreferencesKey("motto")
        private val KEY_APP_USAGE_SECONDS = stringSetPreferencesKey("app_usage_seconds")
        private val KEY_APP_USAGE_DATE = stringPreferencesKey("app_usage_date")
        private val KEY_PASSWORD_HASH = stringPreferencesKey("password_hash")
        private val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        private val KEY_USER_ED_PACKAGES = stringSetPreferencesKey("user_extremely_distracting_packages")
        private val KEY_NIGHT_BLOCK_ED = booleanPreferencesKey("night_block_ed_apps")
        private val KEY_REMINDER_MILESTONES = stringSetPreferencesKey("reminder_milestones")
        private val KEY_MASTER_UNBLOCK_EXPIRES_AT = longPreferencesKey("master_unblock_expires_at")
        private val KEY_MASTER_UNBLOCK_USED_MINUTES = intPreferencesKey("master_unblock_used_minutes")
        private val KEY_MASTER_UNBLOCK_DATE = stringPreferencesKey("master_unblock_date")
        private val KEY_BETA_EXPIRED = booleanPreferencesKey("beta_expired")
        private val KEY_BETA_MAX_OBSERVED_TIME = longPreferencesKey("beta_max_observed_time")
        private val KEY_BLOCKED_TIMESTAMPS = stringSetPreferencesKey("blocked_timestamps")
        private val KEY_TIMER_TIMESTAMPS = stringSetPreferencesKey("timer_timestamps")
        private val KEY_USER_ED_TIMESTAMPS = stringSetPreferencesKey("user_ed_timestamps")
        private val KEY_TIMER_EXPIRED_TIMESTAMPS = stringSetPreferencesKey("timer_expired_timestamps")

        // Built-in extremely distracting packages plus the ones the user added.
        private fun currentEdPackages(prefs: Preferences): Set<String> =
            EXTREMELY_DISTRACTING_PACKAGES + (prefs[KEY_USER_ED_PACKAGES] ?: emptySet())

        private fun getEffectiveLimitSecondsForPrefs(prefs: Preferences, packageName: String): Long? {
            val isEd = packageName in currentEdPackages(prefs)
            val timerLimits = (prefs[KEY_TIMER_LIMITS] ?: emptySet()).toTimerMap()
            val limitMinutes = if (isEd) {
                (timerLimits[packageName] ?: 15).coerceIn(1, 20)
            } else {
                timerLimits[packageName]?.takeIf { it > 0 }?.coerceIn(1, 60)
            }
            return limitMinutes?.let { it * 60L }
        }

        private fun Set<String>.withoutPackageReminders(packageName: String): Set<String> {
            val prefix = "$packageName|"
            return filterNot { it.startsWith(prefix) }.toSet()
        }

        private fun Set<String>.toStringMap(): Map<String, String> = associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to parts[1] else parts[0] to ""
        }

        private fun Map<String, String>.toStringSet(): Set<String> =
            map { (key, value) -> "$key=$value" }.toSet()

        private fun Set<String>.toTimerMap(): Map<String, Int> = associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to (parts[1].toIntOrNull() ?: 0) else entry to 0
        }

        private fun Map<String, Int>.toTimerSet(): Set<String> =
            map { (packageName, minutes) -> "$packageName=$minutes" }.toSet()

        private fun Set<String>.toUsageMap(): Map<String, Long> = associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to (parts[1].toLongOrNull() ?: 0L) else entry to 0L
        }

        private fun Map<String, Long>.toUsageSet(): Set<String> =
            map { (packageName, seconds) -> "$packageName=$seconds" }.toSet()

        private fun Set<String>.toLongMap(): Map<String, Long> = associate { entry ->
            val parts = entry.split('=')
            if (parts.size == 2) parts[0] to (parts[1].toLongOrNull() ?: 0L) else parts[0] to 0L
        }

        private fun Map<String, Long>.toLongSet(): Set<String> =
            map { (key, value) -> "$key=$value" }.toSet()
    }
}
