/*
 * Runs a foreground service that checks the foreground app once a second, adds up how long it is
 * used today, and enforces per-app daily limits. onCreate starts two coroutines. One copies each
 * preferences emission into the volatile preferences field and reconciles in-memory usage with the
 * persisted counts. The other calls the daily reset and then starts the tick loop. Each tick reads
 * shared state from YouTubeTrackingState and FocusAccessibilityService, extends the tracked
 * package's usage, saves it through the repository, and opens BlockOverlayActivity or
 * TimeNoticeActivity at a limit or reminder milestone. Any condition that pauses counting calls
 * resetTracking, so time spent paused is never counted.
 */
package com.melrilio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.melrilio.app.data.AppPreferences
import com.melrilio.app.data.AppPreferencesRepository
import com.melrilio.app.data.dueTimerReminderMilestone
import com.melrilio.app.data.reminderMilestoneKey

import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class YouTubeTimerService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "focus_mode_channel"
        private const val TICK_INTERVAL_MS = 1_000L
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others, and
     * Dispatchers.Default keeps the loop off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickJob: Job? = null

    @Volatile private var preferences = AppPreferences()
    /**
     * Holds today's seconds per package in memory. The loop reads it before the persisted value,
     * so a save that has not come back through the flow yet cannot roll a count back.
     */
    private val localAppUsage = ConcurrentHashMap<String, Long>()
    /**
     * Holds reminderMilestoneKey values already shown in this process, so a reminder does not
     * repeat before its persisted flag arrives in preferences. Both coroutines clear it, so it is
     * backed by a concurrent map.
     */
    private val shownReminderMilestones: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    private lateinit var repository: AppPreferencesRepository

    /**
     * These three fields are the tracking baseline: the timed package, the elapsedRealtime when
     * timing began, and its usage seconds at that moment. A null package makes the next counting
     * tick start a new baseline.
     */
    @Volatile private var trackedPackage: String? = null
    @Volatile private var trackedStartedAtElapsed = 0L
    @Volatile private var trackedBaseUsage = 0L

    override fun onCreate() {
        super.onCreate()
        repository = MelriLioApp.get(this).preferencesRepository
        createNotificationChannel()
        // The service calls startForeground right after creation, before either coroutine runs.
        startServiceInForeground()
        serviceScope.launch {
            repository.preferencesFlow.collect { prefs ->
                preferences = prefs
                if (prefs.isBetaExpired()) {
                    resetTracking()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return@collect
                }
                val today = LocalDate.now().toString()
                // On a new day (appUsageDate differs from today's ISO date), in-memory counts and
                // shown reminders are dropped so yesterday's totals do not carry over.
                if (prefs.appUsageDate != today) {
                    localAppUsage.clear()
                    shownReminderMilestones.clear()
                } else {
                    // Take persisted values unless the in-memory count is already ahead (a persisted 0 means a reset)
                    prefs.appUsageSeconds.forEach { (packageName, persistedSeconds) ->
                        val currentSeconds = localAppUsage[packageName]
                        // For example, memory 130 and persisted 120 keeps 130. Persisted 0
                        // overwrites 130 with 0 even though memory is ahead.
                        if (currentSeconds == null || persistedSeconds == 0L || currentSeconds < persistedSeconds) {
                            localAppUsage[packageName] = persistedSeconds
                        }
                    }
                    // Packages missing from the persisted map are removed from memory too, so a
                    // removed entry starts again from the persisted value.
                    localAppUsage.keys.retainAll(prefs.appUsageSeconds.keys)
                }
                YouTubeTrackingState.isYouTubeLimitReached =
                    prefs.isTimerExpired("com.google.android.youtube")
            }
        }
        serviceScope.launch {
            // The daily reset is called before the loop starts, in the same coroutine.
            repository.resetDailyUsageIfNeeded()
            startTickLoop()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start request repeats startForeground. START_STICKY asks the system to recreate the
        // service if it is killed.
        startServiceInForeground()
        return START_STICKY
    }

    private fun startServiceInForeground() {
        // The overload that takes a foreground service type exists from API 29 (Q), so the
        // special-use type is passed only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        tickJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startTickLoop() {
        // Cancelling any earlier loop keeps a single loop updating the tracking fields.
        tickJob?.cancel()
        tickJob = serviceScope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs one second after launch.
                delay(TICK_INTERVAL_MS)
                if (preferences.isBetaExpired()) {
                    resetTracking()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    break
                }

                val today = LocalDate.now().toString()
                // The stored preferences still carry the old date until the collector receives the
                // reset values, so every tick takes this branch until then.
                if (preferences.appUsageDate != today) {
                    localAppUsage.clear()
                    shownReminderMilestones.clear()
                    resetTracking()
                    YouTubeTrackingState.isYouTubeLimitReached = false
                    repository.resetDailyUsageIfNeeded(today)
                    continue
                }

                // From here on, each failed condition resets the baseline and skips the tick. This
                // covers the accessibility service not running, the screen off, a master unblock,
                // a notice or overlay showing, and no foreground app or this app in front.
                if (!FocusAccessibilityService.isRunning()) {
                    resetTracking()
                    continue
                }

                val powerManager = getSystemService(PowerManager::class.java)
                if (powerManager?.isInteractive != true) {
                    resetTracking()
                    continue
                }

                // One snapshot per tick gives every check below the same view of the shared state.
                val state = YouTubeTrackingState.snapshot()

                if (preferences.isMasterUnblockActive()) {
                    resetTracking()
                    continue
                }

                if (state.isNoticeActive || state.isBlockOverlayActive) {
                    resetTracking()
                    continue
                }

                val foreground = state.foregroundPackage
                if (foreground == null || foreground == packageName) {
                    resetTracking()
                    continue
                }

                // Once the overlay is up, later ticks stop at the overlay check above, so the
                // overlay is not relaunched every second.
                if (preferences.isEdNightBlocked(foreground)) {
                    resetTracking()
                    startActivity(
                        BlockOverlayActivity.createIntent(
                            this@YouTubeTimerService,
                            preferences.nightBlockMessage,
                            foreground,
                            preferences.backgroundImageUri
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    continue
                }

                if (preferences.blockedPackages.contains(foreground)) {
                    resetTracking()
                    continue
                }

                // A null limit means the package is not timed.
                val limitSeconds = preferences.getEffectiveLimitSeconds(foreground)
                if (limitSeconds == null) {
                    resetTracking()
                    continue
                }

                // The in-memory count comes first, and the persisted value is used only when
                // memory has no entry.
                val todaySeconds = localAppUsage[foreground]
                    ?: preferences.getUsageSeconds(foreground)
                // A package already at its limit is flagged and skipped without starting an
                // overlay. The overlay is started only at the moment the limit is crossed, further
                // down.
                if (todaySeconds >= limitSeconds) {
                    if (foreground == "com.google.android.youtube") {
                        YouTubeTrackingState.isYouTubeLimitReached = true
                    }
                    resetTracking()
                    continue
                }

                if (foreground == "com.google.android.youtube") {
                    if (state.isShortsActive || state.isYouTubeLimitReached) {
                        resetTracking()
                        continue
                    }
                }

                // Usage grows from the value seen when this package came to the foreground
                val nowElapsed = SystemClock.elapsedRealtime()
                // The baseline resets whenever the timed package changes. Example: YouTube comes
                // forward with 300 s used at elapsed 10_000 ms. At 25_500 ms the delta is 15 s by
                // integer division, giving 315.
                if (trackedPackage != foreground) {
                    trackedPackage = foreground
                    trackedStartedAtElapsed = nowElapsed
                    trackedBaseUsage = todaySeconds
                }

                // coerceAtLeast(0) keeps a zero or odd start time from producing a negative delta.
                val trackedDeltaSeconds = ((nowElapsed - trackedStartedAtElapsed) / 1_000L)
                    .coerceAtLeast(0L)
                val updatedSeconds = trackedBaseUsage + trackedDeltaSeconds

                // A value is written only when it changed, so the first tick of a new baseline,
                // with a delta of 0, saves nothing.
                if (updatedSeconds != todaySeconds) {
                    localAppUsage[foreground] = updatedSeconds
                    repository.updateAppUsage(foreground, updatedSeconds, today)
                }

                // This branch handles crossing the limit on this tick. The message depends on
                // whether the package is marked extremely distracting.
                if (updatedSeconds >= limitSeconds) {
                    if (foreground == "com.google.android.youtube") {
                        YouTubeTrackingState.isYouTubeLimitReached = true
                    }
                    resetTracking()
                    val message = if (preferences.isExtremelyDistracting(foreground)) {
                        preferences.extremelyDistractingLimitMessage
                    } else {
                        preferences.timerLimitMessage
                    }
                    startActivity(
                        BlockOverlayActivity.createIntent(
                            this@YouTubeTimerService,
                            message,
                            foreground,
                            preferences.backgroundImageUri
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    continue
                }

                // Integer division truncates, so a limit of 90 s gives 1 minute.
                val limitMinutes = (limitSeconds / 60).toInt()
                // The milestone is decided from the minute limit and the usage before and after
                // this tick.
                val milestone = dueTimerReminderMilestone(
                    limitMinutes,
                    todaySeconds,
                    updatedSeconds
                )
                if (milestone != null) {
                    val milestoneKey = reminderMilestoneKey(foreground, today, milestone)
                    val alreadyShown = preferences.hasShownReminder(foreground, milestone, today)
                    // Both the persisted flag and the in-memory set must show the reminder as new.
                    // add returns false for a key already present, so the notice opens once per
                    // package, day and milestone.
                    if (!alreadyShown && shownReminderMilestones.add(milestoneKey)) {
                        repository.markReminderMilestoneShown(foreground, milestone, today)
                        // max keeps the remaining time at least 1 s.
                        val remainingSeconds = max(1L, limitSeconds - updatedSeconds)
                        // The baseline is cleared. Later ticks see the notice as active and pause
                        // counting until it closes.
                        resetTracking()
                        startActivity(
                            TimeNoticeActivity.createIntent(
                                this@YouTubeTimerService,
                                foreground,
                                remainingSeconds,
                                limitMinutes
                            )
                        )
                    }
                }
            }
        }
    }

    private fun resetTracking() {
        // With no tracked package, the next counting tick reads the current usage again as its new
        // base.
        trackedPackage = null
        trackedStartedAtElapsed = 0L
        trackedBaseUsage = 0L
    }

    private fun sendUserHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        )
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is combined with
        // FLAG_UPDATE_CURRENT so an existing PendingIntent with request code 0 is reused with the
        // new extras.
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.timer_notification_title))
            .setContentText(getString(R.string.timer_notification_text))
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the channel without sound. Creating a channel that already exists
        // with this ID leaves the channel in place.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Focus Mode",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Tracks app usage while focus mode is active"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
