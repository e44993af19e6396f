package com.melrilio.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalTime

/**
 * Top-level delegate so the process shares one DataStore for this file name, since two instances
 * on one file are not allowed.
 */
internal val Context.dataStore by preferencesDataStore(name = "app_preferences")

const val EXTREMELY_DISTRACTING_MIN_LIMIT_MINUTES = 1
const val EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES = 20
const val EXTREMELY_DISTRACTING_DEFAULT_LIMIT_MINUTES = 15
const val LIMITED_SOCIAL_MIN_LIMIT_MINUTES = 1
const val LIMITED_SOCIAL_MAX_LIMIT_MINUTES = 20
const val LIMITED_SOCIAL_DEFAULT_LIMIT_MINUTES = 15
const val OTHER_APP_MIN_LIMIT_MINUTES = 1
const val OTHER_APP_MAX_LIMIT_MINUTES = 60
const val TIMER_REMINDER_START = "start"
const val TIMER_REMINDER_FIVE_MINUTES = "five_minutes"
const val TIMER_REMINDER_ONE_MINUTE = "one_minute"
const val ED_NIGHT_BLOCK_START_HOUR = 22
const val ED_NIGHT_BLOCK_END_HOUR = 10
const val ED_NIGHT_BLOCK_MESSAGE = "Extremely Distracting Apps are blocked from 10:00 PM to 10:00 AM."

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

/**
 * One key per package, date and milestone, so each reminder fires at most once a day.
 */
internal fun reminderMilestoneKey(packageName: String, date: String, milestone: String): String =
    "$packageName|$date|$milestone"

internal fun dueTimerReminderMilestone(
    limitMinutes: Int,
    previousUsedSeconds: Long,
    currentUsedSeconds: Long
): String? {
    val limitSeconds = limitMinutes.toLong() * 60L
    val previousRemaining = (limitSeconds - previousUsedSeconds).coerceAtLeast(0L)
    val currentRemaining = (limitSeconds - currentUsedSeconds).coerceAtLeast(0L)
    return when {
        // Any first reading with no prior usage yields the start reminder, whatever the limit.
        previousUsedSeconds <= 0L -> TIMER_REMINDER_START
        // Fires only when a threshold is crossed between two readings. Limit 15 gives 900s; used
        // 590 then 610 leaves 310 then 290, giving five_minutes. If one step crosses both
        // thresholds, only five_minutes is returned.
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
    // The window wraps past midnight, so this is OR, not AND. 22:00 and 09:59 are inside; 10:00 is
    // outside.
    return !time.isBefore(blockStart) || time.isBefore(blockEnd)
}
