/*
 * Tests blocking without a device. FocusAccessibilityService and YouTubeTimerService are built
 * with Robolectric, fed synthetic window events, and judged by the intents they start and the
 * preferences they store. Preferences are seeded through repository before a service is created,
 * and accessibilityService waits until the service holds the same preferences as prefs(). Started
 * activities queue on the application shadow, and nextOverlay and notices consume that queue in
 * order. Every service built here is destroyed after the test. The timer tests move Robolectric's
 * clock forward with waitTicking, because the services count time against it.
 */
package com.melrilio.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.melrilio.app.blocking.BlockingStrategy
import com.melrilio.app.data.isWithinEdNightBlockWindow
import com.melrilio.app.receiver.MyDeviceAdminReceiver
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

private const val GAME = "org.example.game"
private const val VIDEO = "org.example.video"
/**
 * No timer is set for this package in the limit test, yet it gets the extremely-distracting
 * message, so the app knows this package name by itself.
 */
private const val INSTAGRAM = "com.instagram.android"
/**
 * The Shorts test matches view ids prefixed with this package name.
 */
private const val YOUTUBE = "com.google.android.youtube"

@RunWith(RobolectricTestRunner::class)
class BlockingTest {
    @get:Rule(order = 0)
    val reset = ResetStateRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val services = mutableListOf<ServiceController<*>>()
    /**
     * An ISO date such as 2024-05-01, the same form that updateAppUsage and hasShownReminder are
     * given.
     */
    private val today = LocalDate.now().toString()

    @After
    fun stopServices() {
        // Destroying runs each service's teardown; the device-owner test relies on this to lift
        // suspensions.
        services.forEach { it.destroy() }
    }

    /** Creates the accessibility service as the system binds it, and waits until it holds the stored preferences. */
    private fun accessibilityService(connected: Boolean = false): FocusAccessibilityService {
        // create() runs only onCreate. onServiceConnected is a protected callback that the system
        // calls on binding, so it is invoked by reflection when connected is true.
        val controller = Robolectric.buildService(FocusAccessibilityService::class.java).create()
        services += controller
        val service = controller.get()
        if (connected) {
            FocusAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(service)
        }
        val held = FocusAccessibilityService::class.java.getDeclaredField("preferences").apply { isAccessible = true }
        val stored = prefs()
        // The service fills this field after it is created. Events sent before the field equals
        // the stored preferences would be judged against other state.
        waitFor { held.get(service) == stored }
        return service
    }

    /**
     * Only the event type and package name are set; TYPE_WINDOW_STATE_CHANGED stands for a window
     * coming to the front.
     */
    private fun FocusAccessibilityService.windowOf(pkg: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) =
        onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })

    /**
     * Each call removes one intent from the application's queue of started activities, or returns
     * null once the queue is empty.
     */
    private fun nextStarted(): Intent? = shadowOf(context() as android.app.Application).nextStartedActivity

    /** The next overlay started, skipping the timer service's start and other intents. */
    private fun nextOverlay(): Intent? {
        while (true) {
            // Intents that are not the overlay are consumed and dropped, so they cannot show up in
            // a later check.
            val intent = nextStarted() ?: return null
            if (intent.component?.className == BlockOverlayActivity::class.java.name) return intent
        }
    }

    private fun Intent.message() = getStringExtra("message")

    @Test
    fun blockedAppGetsTheOverlayWithTheReminderAndBackground() {
        runBlocking {
            repository.setBlockedPackages(setOf(GAME))
            repository.setReminderText("Not now")
            repository.setBackgroundImageUri("file:///data/bg.png")
        }
        val service = accessibilityService()
        service.windowOf(GAME)
        // After the beta has ended, the service starts no overlay for a blocked app.
        if (betaOver()) return assertNull(nextOverlay())
        val overlay = nextOverlay()!!
        assertEquals("Not now", overlay.message())
        assertEquals(GAME, overlay.getStringExtra("blocked_package"))
        assertEquals("file:///data/bg.png", overlay.getStringExtra("image_path"))
        // The overlay is started from a service, and an activity started from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(overlay.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        service.windowOf(VIDEO)
        // Neither an unblocked app nor the app's own package brings up the overlay.
        service.windowOf(context().packageName)
        assertNull(nextOverlay())
    }

    @Test
    fun appAtItsLimitGetsTheLimitMessageOfItsKind() {
        runBlocking {
            // A limit of 1 minute is 60 seconds, so 60 seconds of use puts GAME at its limit.
            repository.setTimer(GAME, 1)
            repository.updateAppUsage(GAME, 60, today)
            // That is 900 seconds of use with no timer set; the extremely-distracting limit
            // applies to it.
            repository.updateAppUsage(INSTAGRAM, 15 * 60, today)
            repository.setTimer(VIDEO, 1)
            repository.updateAppUsage(VIDEO, 59, today)
        }
        val service = accessibilityService()
        if (betaOver()) return
        service.windowOf(GAME)
        assertEquals(prefs().timerLimitMessage, nextOverlay()!!.message())
        service.windowOf(INSTAGRAM)
        assertEquals(prefs().extremelyDistractingLimitMessage, nextOverlay()!!.message())
        service.windowOf(VIDEO)
        assertNull(nextOverlay())
    }

    @Test
    fun nightBlockCoversExtremelyDistractingAppsFromTenAtNightToTenInTheMorning() {
        runBlocking { repository.setNightBlockEdApps(true) }
        with(prefs()) {
            // The window runs from 22:00 inclusive to 10:00 exclusive: 9:59 is blocked and 10:00
            // is not. GAME is never affected because it is not extremely distracting.
            assertTrue(isEdNightBlocked(INSTAGRAM, LocalTime.of(22, 0)))
            assertTrue(isEdNightBlocked(INSTAGRAM, LocalTime.of(9, 59)))
            assertFalse(isEdNightBlocked(INSTAGRAM, LocalTime.of(10, 0)))
            assertFalse(isEdNightBlocked(GAME, LocalTime.of(23, 0)))
        }
        val service = accessibilityService()
        if (betaOver()) return
        service.windowOf(INSTAGRAM)
        // What the live service does depends on the wall clock, so the expected result follows
        // isWithinEdNightBlockWindow().
        if (isWithinEdNightBlockWindow()) assertEquals(prefs().nightBlockMessage, nextOverlay()!!.message())
        else assertNull(nextOverlay())
    }

    @Test
    fun masterUnblockLetsEverythingThrough() {
        runBlocking {
            repository.setBlockedPackages(setOf(GAME, YOUTUBE))
            repository.activateMasterUnblock(10)
        }
        val service = accessibilityService()
        // No beta check is needed here, because neither an ended beta nor the master unblock shows
        // an overlay.
        service.windowOf(GAME)
        service.windowOf(YOUTUBE)
        assertNull(nextOverlay())
    }

    @Test
    fun shortsAreLeftWithBackAndTheOverlayButTheTabBarIsNot() {
        // Builds a window root with one child whose view id carries YouTube's resource prefix. The
        // service judges the screen by that id.
        fun youTubeWindowWith(viewId: String) = AccessibilityNodeInfo().also { root ->
            shadowOf(root).addChild(AccessibilityNodeInfo().apply { viewIdResourceName = "$YOUTUBE:id/$viewId" })
        }
        runBlocking { repository.setShortsBlockedMessage("") }
        val service = accessibilityService()
        if (betaOver()) return

        // The tab bar's id only marks YouTube as being in front. It neither blocks nor counts as
        // Shorts.
        shadowOf(service).setRootInActiveWindow(youTubeWindowWith("shorts_reel_tab"))
        service.windowOf(YOUTUBE)
        assertNull(nextOverlay())
        assertTrue(YouTubeTrackingState.isYouTubeForeground)
        assertFalse(YouTubeTrackingState.isShortsActive)

        // The reel player's id triggers one global back action and the overlay, on a
        // content-change event as well.
        shadowOf(service).setRootInActiveWindow(youTubeWindowWith("reel_watch_player"))
        service.windowOf(YOUTUBE, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals(context().getString(R.string.shorts_blocked_message), nextOverlay()!!.message())
        assertTrue(YouTubeTrackingState.isShortsActive)
    }

    @Test
    fun overlayShowsMessageAndImageAndSendsTheUserHome() {
        val image = File(context().filesDir, "bg.png")
        // Writes a real 4×4 PNG so that the overlay can decode it and show the background node.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val scenario = ActivityScenario.launch<BlockOverlayActivity>(
            BlockOverlayActivity.createIntent(context(), "Stay away", GAME, Uri.fromFile(image).toString())
        )
        compose.onNodeWithText("Stay away").assertExists()
        compose.onNodeWithTag("background_image").assertExists()
        assertTrue(YouTubeTrackingState.isBlockOverlayActive)

        // Return home starts the home screen (MAIN with CATEGORY_HOME) and finishes the overlay.
        compose.onNodeWithText("Return home").performClick()
        scenario.onActivity { activity ->
            val home = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_MAIN, home.action)
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
            assertTrue(activity.isFinishing)
        }
        scenario.close()
        // The flag is cleared only once the activity is torn down, after scenario.close().
        assertFalse(YouTubeTrackingState.isBlockOverlayActive)

        // A message of only a blank falls back to the default string, and an empty image path
        // shows no background.
        ActivityScenario.launch<BlockOverlayActivity>(BlockOverlayActivity.createIntent(context(), " ", GAME, "")).use {
            compose.onNodeWithText(context().getString(R.string.block_overlay_default_message)).assertExists()
            compose.onNodeWithTag("background_image").assertDoesNotExist()
        }
    }

    @Test
    fun timeNoticeShowsTheTitleAndTimeLeftAndPausesCountingWhileItShows() {
        runBlocking {
            repository.setTimeNoticeTitle("Use it well")
            repository.setBlockedPackages(setOf(GAME))
        }
        val service = accessibilityService()
        // 125 seconds left of a 5-minute limit is shown as "2 min 5 s".
        val scenario = ActivityScenario.launch<TimeNoticeActivity>(TimeNoticeActivity.createIntent(context(), GAME, 125, 5))
        compose.onNodeWithText("Use it well").assertExists()
        compose.onNodeWithText("$GAME: 2 min 5 s left of your 5-minute daily limit.").assertExists()
        assertTrue(YouTubeTrackingState.isNoticeActive)
        compose.onNodeWithText("Continue").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        // isFinishing does not run onDestroy; the flag clears only after moving to DESTROYED.
        scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(YouTubeTrackingState.isNoticeActive)
        if (betaOver()) return
        // The acknowledged app is let through until the user opens another one.
        service.windowOf(GAME)
        assertNull(nextOverlay())
        service.windowOf(VIDEO)
        service.windowOf(GAME)
        assertEquals(prefs().reminderText, nextOverlay()!!.message())
    }

    @Test
    fun deviceOwnerStrategySuspendsBlockedAppsAndLiftsTheSuspension() {
        val dpm = context().getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(context(), MyDeviceAdminReceiver::class.java)
        // A package can only be suspended if the package manager knows it, so GAME is installed
        // first.
        shadowOf(context().packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = GAME
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = GAME }
        })
        runBlocking {
            repository.setBlockingStrategy(BlockingStrategy.DEVICE_OWNER)
            repository.setBlockedPackages(setOf(GAME))
        }
        // Not device owner: nothing is suspended.
        accessibilityService().windowOf(GAME)
        // The first service is destroyed, and a fresh one is created after setDeviceOwner so that
        // it starts as device owner.
        services.removeLast().destroy()
        shadowOf(dpm).setDeviceOwner(admin)
        assertFalse(dpm.isPackageSuspended(admin, GAME))

        val service = accessibilityService()
        if (betaOver()) return
        // Suspension happens after creation, so it is waited for.
        waitFor { dpm.isPackageSuspended(admin, GAME) }
        service.windowOf(GAME)
        // Even with the app suspended, opening it still brings up the overlay.
        assertEquals(prefs().reminderText, nextOverlay()!!.message())

        // Suspension follows the stored blocked set in both directions while the service runs.
        runBlocking { repository.setBlockedPackages(emptySet()) }
        waitFor { !dpm.isPackageSuspended(admin, GAME) }
        runBlocking { repository.setBlockedPackages(setOf(GAME)) }
        waitFor { dpm.isPackageSuspended(admin, GAME) }
        services.removeLast().destroy()
        // Destroying the service lifts the suspension.
        assertFalse(dpm.isPackageSuspended(admin, GAME))
    }

    /**
     * Robolectric's SystemClock stands still unless moved; the timer measures time in front with elapsedRealtime,
     * so the clock is moved on as much as the real time that passes while the service ticks.
     */
    private fun waitTicking(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8_000
        while (!condition()) {
            // Gives up after eight seconds of real time, with an IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met while ticking" }
            Thread.sleep(50)
            // Each round idles the main looper for 50 ms of virtual time, which also moves
            // SystemClock forward and runs the service's ticks that are due.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }

    private fun timerService(): YouTubeTimerService {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as a real start
        // would.
        val controller = Robolectric.buildService(YouTubeTimerService::class.java).create().startCommand(0, 1)
        services += controller
        return controller.get()
    }

    /** The started TimeNoticeActivity intents, in order. */
    private fun notices(): List<Intent> = generateSequence { nextStarted() }
        .filter { it.component?.className == TimeNoticeActivity::class.java.name }.toList()

    @Test
    fun timerServiceRunsInTheForegroundWithItsNotification() {
        accessibilityService()
        // The accessibility service starts the timer service on creation, except when the beta has
        // ended.
        if (!betaOver()) {
            val started = shadowOf(context() as android.app.Application).nextStartedService
            assertEquals(YouTubeTimerService::class.java.name, started.component?.className)
        }
        val service = timerService()
        val notification = shadowOf(service).lastForegroundNotification
        // "android.title" is the key of Notification.EXTRA_TITLE.
        assertEquals(context().getString(R.string.timer_notification_title), notification.extras.getString("android.title"))
        assertEquals("focus_mode_channel", notification.channelId)
        // The foreground service type is read from the manifest declaration of the service.
        val info = context().packageManager.getServiceInfo(ComponentName(context(), YouTubeTimerService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, info.foregroundServiceType)
    }

    @Test
    fun timerCountsTheAppInFrontAndRemindsOnceAtTheStart() {
        runBlocking { repository.setTimer(GAME, 5) }
        // Connected, so the service runs its onServiceConnected setup before GAME comes to the
        // front.
        accessibilityService(connected = true).windowOf(GAME)
        timerService()
        if (betaOver()) return
        waitTicking { prefs().getUsageSeconds(GAME) >= 2 }
        val shown = notices()
        // Counting two seconds gives exactly one notice, the start reminder.
        assertEquals(1, shown.size)
        assertEquals(GAME, shown[0].getStringExtra("package_name"))
        // The full 5 minutes, 300 seconds, are left when the reminder is shown at the start.
        assertEquals(300L, shown[0].getLongExtra("remaining_seconds", 0))
        assertEquals(5, shown[0].getIntExtra("limit_minutes", 0))
        assertTrue(shown[0].flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(prefs().hasShownReminder(GAME, "start", today))
    }

    @Test
    fun timerRemindsAtOneMinuteLeftAndCoversTheAppWhenItsLimitIsCrossed() {
        runBlocking {
            repository.setTimer(GAME, 5)
            // 238 of 300 seconds leaves 62, so about two seconds of ticking reach the 60-second
            // milestone.
            repository.updateAppUsage(GAME, 238, today)
            repository.setTimer(VIDEO, 1)
            // 58 of 60 seconds, so VIDEO expires after about two seconds in front.
            repository.updateAppUsage(VIDEO, 58, today)
        }
        val accessibility = accessibilityService(connected = true)
        accessibility.windowOf(GAME)
        timerService()
        if (betaOver()) return
        // The service stores the milestone before it starts the notice, so the notice is what is waited for.
        var shown = emptyList<Intent>()
        waitTicking { shown = notices(); shown.isNotEmpty() }
        assertEquals(60L, shown.single().getLongExtra("remaining_seconds", 0))
        assertTrue(prefs().hasShownReminder(GAME, "one_minute", today))

        accessibility.windowOf(VIDEO)
        waitTicking { prefs().isTimerExpired(VIDEO) }
        // Once VIDEO crosses its limit while in front, the service covers it with the limit
        // message.
        waitFor { nextOverlay()?.message() == prefs().timerLimitMessage }
    }

    @Test
    fun timerResetsTheDayWhenTheStoredUsageDateIsOld() {
        // Yesterday's 120 seconds must not count today.
        runBlocking { repository.updateAppUsage(GAME, 120, LocalDate.now().minusDays(1).toString()) }
        timerService()
        waitFor { prefs().appUsageDate == today }
        // The timer moves the stored date to today and drops the old seconds.
        assertTrue(prefs().appUsageSeconds.isEmpty())
    }

    @Test
    fun expiredBetaStopsTheTimerAndTheAccessibilityServiceIgnoresEvents() {
        runBlocking {
            repository.setBlockedPackages(setOf(GAME))
            repository.setBetaExpired(true)
        }
        val timer = timerService()
        // With the beta ended, the timer stops itself, and the accessibility service ignores GAME
        // even though GAME is blocked.
        waitFor { shadowOf(timer).isStoppedBySelf }
        accessibilityService().windowOf(GAME)
        assertNull(nextOverlay())
    }
}
