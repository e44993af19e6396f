/*
 * An accessibility service that watches foreground window changes and blocks distracting apps,
 * YouTube and YouTube Shorts according to the user's preferences. A coroutine collects the
 * preferences flow into a cached field and reconciles which packages are device-owner suspended
 * after each emission. Window-state events run a fixed chain of rules. Content-change events
 * re-check only YouTube while it is in front. A block either shows an overlay after suspending the
 * package as device owner, or goes through the suspension manager, and it always schedules
 * attempts to close any picture-in-picture window. Suspensions still tracked when the service is
 * destroyed are lifted.
 */
package com.melrilio.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import com.melrilio.app.blocking.AccessibilityBlockStrategy
import com.melrilio.app.blocking.AppSuspensionManager
import com.melrilio.app.blocking.BlockStrategy
import com.melrilio.app.blocking.BlockingStrategy
import com.melrilio.app.blocking.DeviceOwnerSuspendStrategy
import com.melrilio.app.data.ALWAYS_BLOCKED_PACKAGES
import com.melrilio.app.data.AppPreferences
import com.melrilio.app.data.AppPreferencesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FocusAccessibilityService : AccessibilityService() {

    private lateinit var repository: AppPreferencesRepository
    private lateinit var suspensionManager: AppSuspensionManager
    /**
     * SupervisorJob keeps one failed child, such as a PiP dismissal pass, from cancelling the
     * preferences collector. Dispatchers.Default runs these coroutines off the main thread. The
     * scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A single instance is shared by suspendForDeviceOwner, updateBlockingStrategy and onDestroy,
     * so suspend and unsuspend calls go through the same strategy object.
     */
    private val deviceOwnerStrategy = DeviceOwnerSuspendStrategy()

    /**
     * The collector replaces this whole object and the event callbacks read it. Until the first
     * emission it holds a default AppPreferences.
     */
    @Volatile
    private var preferences: AppPreferences = AppPreferences()

    // Tracks packages currently suspended via Device Owner
    @Volatile
    private var lastSuspendedPackages = emptySet<String>()

    /**
     * Result of the latest Shorts scan. It is reset to false whenever a non-YouTube package comes
     * to the front.
     */
    @Volatile
    private var lastShortsDetected = false

    override fun onCreate() {
        super.onCreate()
        val app = MelriLioApp.get(this)
        repository = app.preferencesRepository
        suspensionManager = AppSuspensionManager(
            AccessibilityBlockStrategy.fromService(this)
        )

        // Each emission first replaces the cached preferences and then reconciles the suspensions.
        // Both steps use the same snapshot.
        serviceScope.launch {
            repository.preferencesFlow.collect {
                preferences = it
                updateBlockingStrategy(it)
            }
        }

        // Reads whatever preferences are cached at this moment, not necessarily the first value
        // from the flow.
        if (!preferences.isBetaExpired()) {
            val serviceIntent = Intent(this, YouTubeTimerService::class.java)
            startForegroundService(serviceIntent)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        
        if (preferences.isBetaExpired()) {
            return
        }

        val packageName = event.packageName?.toString() ?: return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                handleWindowStateChanged(packageName)
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                handleWindowContentChanged(packageName)
            }
        }
    }

    /**
     * Rules are checked in order and the first match wins: master unblock, the YouTube branch, the
     * service's own package, active overlays, the acknowledged session, night hours, timers, then
     * the two blocked lists.
     */
    private fun handleWindowStateChanged(packageName: String) {
        if (preferences.isBetaExpired()) return

        if (preferences.isMasterUnblockActive()) return

        // The foreground is recorded before any rule returns, so handleWindowContentChanged can
        // tell whether YouTube is still in front.
        YouTubeTrackingState.updateForeground(packageName)

        // Every path in this branch returns, so the generic rules below never apply to YouTube.
        if (packageName == "com.google.android.youtube") {
            updateYouTubeTrackingState()
            if (lastShortsDetected) {
                blockShorts()
                return
            }

            // E&D night hours block
            if (preferences.isEdNightBlocked(packageName)) {
                blockYouTube(preferences.nightBlockMessage)
                return
            }

            handleYouTubeBlocking()
            return
        } else {
            // Clearing this state makes later content events from YouTube fail the foreground
            // check in handleWindowContentChanged.
            YouTubeTrackingState.clearYouTubeForeground()
            lastShortsDetected = false
        }

        if (packageName == this.packageName) return
        
        // While a notice or block overlay is showing, window changes are ignored so another block
        // is not stacked on top.
        if (YouTubeTrackingState.isNoticeActive || YouTubeTrackingState.isBlockOverlayActive) return
        
        // Reset acknowledged session if user navigates away; while it lasts, that app is not blocked again
        if (packageName != acknowledgedPackageSession) {
            acknowledgedPackageSession = null
        } else {
            return
        }

        // E&D night hours block
        if (preferences.isEdNightBlocked(packageName)) {
            blockApp(packageName, preferences.nightBlockMessage)
            return
        }

        // A package with an active timer is decided here alone. Until the timer expires it is not
        // blocked, even if it also appears in blockedPackages.
        if (preferences.hasActiveTimer(packageName)) {
            if (preferences.isTimerExpired(packageName)) {
                val msg = if (preferences.isExtremelyDistracting(packageName)) {
                    preferences.extremelyDistractingLimitMessage
                } else {
                    preferences.timerLimitMessage
                }
                blockApp(packageName, msg)
            }
            return
        }
        
        if (packageName in ALWAYS_BLOCKED_PACKAGES) {
            blockApp(packageName, preferences.reminderText)
            return
        }

        if (packageName in preferences.blockedPackages) {
            blockApp(packageName, preferences.reminderText)
            return
        }
    }

    /**
     * Content changes are frequent. They are acted on only when the event comes from YouTube and
     * the tracking state still has YouTube in front. Night hours are applied inside
     * handleYouTubeBlocking.
     */
    private fun handleWindowContentChanged(packageName: String) {
        if (preferences.isBetaExpired()) return

        if (preferences.isMasterUnblockActive()) return

        if (packageName != "com.google.android.youtube") {
            return
        }

        if (YouTubeTrackingState.foregroundPackage != "com.google.android.youtube") {
            return
        }

        updateYouTubeTrackingState()

        if (lastShortsDetected) {
            blockShorts()
            return
        }

        handleYouTubeBlocking()
    }

    private fun updateYouTubeTrackingState() {
        // The root may be null, and ShortsDetector receives it as is. The node is recycled only
        // after detection has finished with it.
        val rootNode = rootInActiveWindow
        lastShortsDetected = ShortsDetector.isShortsScreen(rootNode)
        rootNode?.recycle()
        YouTubeTrackingState.setYouTubeTracking(
            foreground = true,
            shortsActive = lastShortsDetected
        )
    }

    private fun blockShorts() {
        // Going back first leaves the Shorts screen before the overlay opens on top.
        performGlobalAction(GLOBAL_ACTION_BACK)
        triggerDelayedPipDismissal("com.google.android.youtube")

        // A blank custom message falls back to the bundled string resource.
        val blockMessage = preferences.shortsBlockedMessage.ifBlank {
            getString(R.string.shorts_blocked_message)
        }

        startActivity(
            BlockOverlayActivity.createIntent(
                context = this,
                message = blockMessage,
                blockedPackage = "com.google.android.youtube",
                imagePath = preferences.backgroundImageUri
            )
        )
    }

    /**
     * Order: night hours, then the blocked list, then the timer. The tracking-state limit flag
     * blocks YouTube even when the preference timer has not expired.
     */
    private fun handleYouTubeBlocking() {
        // Night hours take priority
        if (preferences.isEdNightBlocked("com.google.android.youtube")) {
            blockYouTube(preferences.nightBlockMessage)
            return
        }

        if ("com.google.android.youtube" in preferences.blockedPackages) {
            blockYouTube(preferences.reminderText)
            return
        }
        if (preferences.isTimerExpired("com.google.android.youtube") || YouTubeTrackingState.isYouTubeLimitReached) {
            blockYouTube(preferences.timerLimitMessage)
        }
    }

    /**
     * PiP dismissal is launched first and runs asynchronously. In device-owner mode the package is
     * suspended at most once (see suspendForDeviceOwner) and the overlay is started here.
     * Otherwise the suspension manager receives the message and background.
     */
    private fun blockApp(packageName: String, message: String) {
        triggerDelayedPipDismissal(packageName)

        if (preferences.blockingStrategy == BlockingStrategy.DEVICE_OWNER) {
            suspendForDeviceOwner(packageName)
            startActivity(
                BlockOverlayActivity.createIntent(
                    context = this,
                    message = message,
                    blockedPackage = packageName,
                    imagePath = preferences.backgroundImageUri
                )
            )
            return
        }

        suspensionManager.blockPackage(
            context = this,
            packageName = packageName,
            message = message,
            backgroundUri = preferences.backgroundImageUri
        )
    }

    private fun blockYouTube(message: String) {
        triggerDelayedPipDismissal("com.google.android.youtube")
        if (preferences.blockingStrategy == BlockingStrategy.DEVICE_OWNER) {
            suspendForDeviceOwner("com.google.android.youtube")
            startActivity(
                BlockOverlayActivity.createIntent(
                    context = this,
                    message = message,
                    blockedPackage = "com.google.android.youtube",
                    imagePath = preferences.backgroundImageUri
                )
            )
            return
        }

        suspensionManager.blockPackage(
            context = this,
            packageName = "com.google.android.youtube",
            message = message,
            backgroundUri = preferences.backgroundImageUri
        )
    }

    /**
     * The two try blocks are independent, so a failure while killing processes does not stop PiP
     * handling. All exceptions are swallowed.
     */
    private fun dismissMiniplayerAndPip(targetPackage: String?) {
        // 1. Kill the target package's background processes
        try {
            if (!targetPackage.isNullOrBlank()) {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                am?.killBackgroundProcesses(targetPackage)
            }
        } catch (e: Exception) {}

        // 2. Find and interact with the PiP window
        try {
            val pipWindow = windows?.firstOrNull { it.isInPictureInPictureMode }
            if (pipWindow != null) {
                val bounds = Rect()
                pipWindow.getBoundsInScreen(bounds)

                // Short-circuit evaluation means the active window is searched only if the PiP
                // window's own tree yields no successful click.
                val clicked = tryClickCloseNode(pipWindow.root) || tryClickCloseNode(rootInActiveWindow)

                // No close button clicked: swipe the PiP window off the bottom of the screen
                if (!clicked && !bounds.isEmpty) {
                    val centerX = bounds.centerX().toFloat()
                    val centerY = bounds.centerY().toFloat()

                    val path = Path().apply {
                        moveTo(centerX, centerY)
                        // The swipe starts at the PiP centre and ends 200 px below the screen.
                        // Example: centre (540, 300) on a 2400 px tall display ends at (540,
                        // 2600). The stroke starts at 0 ms and lasts 150 ms.
                        lineTo(centerX, resources.displayMetrics.heightPixels + 200f)
                    }

                    val stroke = GestureDescription.StrokeDescription(
                        path, 0, 150
                    )
                    val gesture = GestureDescription.Builder()
                        .addStroke(stroke)
                        .build()
                    dispatchGesture(gesture, null, null)
                }
            }
        } catch (e: Exception) {
        }
    }

    // Breadth-first search for a clickable close/dismiss node; clicks it and reports success
    private fun tryClickCloseNode(root: AccessibilityNodeInfo?): Boolean {
        // Matching is a case-insensitive substring test on description, text and view id. A
        // matching node whose click returns false does not stop the search. The loop ends after
        // the first successful click.
        if (root == null) return false
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var clicked = false
        while (queue.isNotEmpty() && !clicked) {
            val node = queue.removeFirst()
            val contentDesc = node.contentDescription?.toString()?.lowercase() ?: ""
            val text = node.text?.toString()?.lowercase() ?: ""
            val viewId = node.viewIdResourceName?.lowercase() ?: ""

            val isCloseBtn = contentDesc.contains("close") || contentDesc.contains("dismiss") ||
                             text.contains("close") || text.contains("dismiss") ||
                             viewId.contains("close") || viewId.contains("dismiss") ||
                             viewId.contains("pip_dismiss")

            if (isCloseBtn && node.isClickable) {
                clicked = node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            }

            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.add(it) }
            }
        }
        return clicked
    }

    private fun triggerDelayedPipDismissal(targetPackage: String) {
        // Three passes run roughly 0, 300 and 700 ms apart, plus the time each pass takes. This
        // catches a PiP window that appears after an earlier pass.
        serviceScope.launch {
            dismissMiniplayerAndPip(targetPackage)
            delay(300)
            dismissMiniplayerAndPip(targetPackage)
            delay(400)
            dismissMiniplayerAndPip(targetPackage)
        }
    }

    /**
     * Shares the instance lock with updateBlockingStrategy. A package added here is diffed on the
     * next preferences emission. If it is not in the desired set then, it is unsuspended.
     */
    @Synchronized
    private fun suspendForDeviceOwner(packageName: String) {
        if (packageName in lastSuspendedPackages) return
        deviceOwnerStrategy.updateSuspendedPackages(this, setOf(packageName), true)
        lastSuspendedPackages = lastSuspendedPackages + packageName
    }

    /**
     * Example: last {a, b}, desired {b, c}. This suspends {c}, unsuspends {a} and stores {b, c}.
     * Under ACCESSIBILITY the desired set is empty, so every tracked suspension is lifted.
     */
    @Synchronized
    internal fun updateBlockingStrategy(prefs: AppPreferences) {
        val newStrategy: BlockStrategy = when (prefs.blockingStrategy) {
            BlockingStrategy.ACCESSIBILITY -> AccessibilityBlockStrategy.fromService(this)
            BlockingStrategy.DEVICE_OWNER -> deviceOwnerStrategy
        }
        suspensionManager.setStrategy(newStrategy)

        val permanentlyBlocked = prefs.blockedPackages + ALWAYS_BLOCKED_PACKAGES
        // Only packages with recorded usage seconds are checked for timer expiry.
        val timerExpired = prefs.appUsageSeconds.keys
            .filter { prefs.isTimerExpired(it) }
            .toSet()

        // E&D night block packages
        val edNightBlocked = if (prefs.nightBlockEdApps) {
            prefs.allExtremelyDistractingPackages().filter { prefs.isEdNightBlocked(it) }.toSet()
        } else emptySet()

        val desiredSuspendedPackages = if (prefs.blockingStrategy == BlockingStrategy.DEVICE_OWNER) {
            permanentlyBlocked + timerExpired + edNightBlocked
        } else {
            emptySet()
        }

        // Equal sets skip both device-owner calls.
        if (desiredSuspendedPackages != lastSuspendedPackages) {
            val toSuspend = desiredSuspendedPackages - lastSuspendedPackages
            val toUnsuspend = lastSuspendedPackages - desiredSuspendedPackages

            if (toSuspend.isNotEmpty()) {
                deviceOwnerStrategy.updateSuspendedPackages(this, toSuspend, true)
            }
            if (toUnsuspend.isNotEmpty()) {
                deviceOwnerStrategy.updateSuspendedPackages(this, toUnsuspend, false)
            }

            lastSuspendedPackages = desiredSuspendedPackages
        }
    }

    override fun onInterrupt() {}

    companion object {
        /**
         * Stored in the companion, so it is shared across service instances. It is set through
         * acknowledgeSession and cleared either by clearAcknowledgedSession or by navigating to
         * another package.
         */
        @Volatile
        private var acknowledgedPackageSession: String? = null

        @Volatile
        private var instance: FocusAccessibilityService? = null

        /**
         * True from onServiceConnected until onDestroy clears the instance.
         */
        fun isRunning(): Boolean = instance != null

        fun acknowledgeSession(packageName: String) {
            acknowledgedPackageSession = packageName
        }

        fun clearAcknowledgedSession() {
            acknowledgedPackageSession = null
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onDestroy() {
        // Suspensions are lifted and the tracking state is reset before the scope is cancelled and
        // super is called.
        instance = null
        if (lastSuspendedPackages.isNotEmpty()) {
            deviceOwnerStrategy.updateSuspendedPackages(this, lastSuspendedPackages, false)
            lastSuspendedPackages = emptySet()
        }
        YouTubeTrackingState.reset()
        serviceScope.cancel()
        super.onDestroy()
    }
}
