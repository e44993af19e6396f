/*
 * Holds the main screen's state and turns user actions into preference writes, which come back to
 * the screen through one StateFlow. At creation the view model starts collecting the preferences
 * flow with PreferencesCollector. On every emission that collector rebuilds the app list in
 * _uiState from baseApps, so most setters here only write to the repository and let the next
 * emission refresh the screen. baseApps is built once from PackageManager and cached. Password,
 * onboarding and lock actions change _uiState directly. Blocking and timer rules check the current
 * blockableApps snapshot before any write is launched.
 */
package com.melrilio.app.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrilio.app.MelriLioApp
import com.melrilio.app.YouTubeTimerService
import com.melrilio.app.blocking.BlockingStrategy
import com.melrilio.app.data.AppPreferencesRepository
import com.melrilio.app.data.EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES
import com.melrilio.app.data.EXTREMELY_DISTRACTING_PACKAGES
import com.melrilio.app.data.OTHER_APP_MAX_LIMIT_MINUTES
import com.melrilio.app.data.OTHER_APP_MIN_LIMIT_MINUTES
import com.melrilio.app.util.PasswordUtils
import com.melrilio.app.util.PermissionType
import com.melrilio.app.util.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.melrilio.app.ui.main.setBackgroundImageUri as copyBackgroundImageUri

/**
 * app provides the repository, PackageManager access, filesDir, the fallback Context for
 * permission checks and the device-policy lookup.
 */
class MainViewModel(
    internal val app: MelriLioApp,
) : ViewModel() {
    internal val repository = app.preferencesRepository

    /**
     * Internal so that the extension functions and PreferencesCollector in this package can update
     * it; the UI sees only the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    /**
     * Null until baseApps is first read, then holds the package list. Nothing in this class clears
     * it, so apps installed later appear only in a new view model.
     */
    private var cachedBaseApps: List<InstalledApp>? = null
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * Set by bindContext and used in place of app for permission checks; it stays null until then.
     */
    private var pendingPermissionContext: Context? = null

    /**
     * Collection lasts as long as viewModelScope. Permissions are first checked with the
     * application context because bindContext has not run yet, and device-owner status is read
     * only here.
     */
    init {
        viewModelScope.launch {
            repository.preferencesFlow.collect(PreferencesCollector(this@MainViewModel))
        }
        refreshPermissions()
        updateDeviceOwnerStatus()
    }

    // Cache base package list to avoid repeated PackageManager queries
    internal val baseApps: List<InstalledApp>
        get() = cachedBaseApps ?: getInstalledAndExtremelyDistractingApps().also { cachedBaseApps = it }

    internal data class InstalledApp(val packageName: String, val label: String)

    /**
     * Builds the sorted list of apps the user can block or time. It takes launcher apps and
     * installed apps with a launch intent, and adds the imported and hard-coded distracting
     * packages even when they are not installed. It then keeps one variant per app family and
     * drops entries that look like system components.
     */
    private fun getInstalledAndExtremelyDistractingApps(): List<InstalledApp> {
        val pm = app.packageManager
        /**
         * Keyed by package, so each app appears once. If a package has several launcher
         * activities, it keeps the label of the last one returned.
         */
        val appMap = LinkedHashMap<String, String>()

        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        /**
         * API 33 and later need the flags-object overload; both branches pass no extra flags.
         */
        val resolveInfos: List<ResolveInfo> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(mainIntent, 0)
        }
        for (info in resolveInfos) {
            val pkg = info.activityInfo.packageName
            val label = info.loadLabel(pm).toString()
            appMap[pkg] = label
        }

        // Fallback: include installed apps that don't expose a launcher activity
        // but have a launch intent
        try {
            val allApps: List<ApplicationInfo> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledApplications(0)
            }
            for (appInfo in allApps) {
                // Packages already found through a launcher activity keep that label and skip the
                // launch-intent lookup.
                if (appMap.containsKey(appInfo.packageName)) continue
                val launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName)
                if (launchIntent != null) {
                    appMap[appInfo.packageName] = appInfo.loadLabel(pm).toString()
                }
            }
        } catch (_: Exception) {
            // Gracefully handle any package manager issues
        }

        val ownPackageName = app.packageName

        /**
         * trill is chosen if installed, then the Go build. If neither is present, the main package
         * is listed even when it is not installed. Example: with only com.zhiliaoapp.musically.go
         * installed, tiktokPackage is that package.
         */
        val tiktokPackage = when {
            appMap.containsKey("com.ss.android.ugc.trill") -> "com.ss.android.ugc.trill"
            appMap.containsKey("com.zhiliaoapp.musically.go") -> "com.zhiliaoapp.musically.go"
            else -> "com.zhiliaoapp.musically"
        }

        /**
         * The same rule applies to three more families: the alternate build wins when installed.
         * Example: with both com.discord and com.discord.canary installed, only canary is kept.
         */
        val twitterPackage = if (appMap.containsKey("com.twitter.android.lite")) "com.twitter.android.lite" else "com.twitter.android"
        val facebookPackage = if (appMap.containsKey("com.facebook.lite")) "com.facebook.lite" else "com.facebook.katana"
        val discordPackage = if (appMap.containsKey("com.discord.canary")) "com.discord.canary" else "com.discord"

        /**
         * These are listed whether or not they are installed, and isIgnored never removes them.
         */
        val targetSocialPackages = mutableSetOf(
            "com.instagram.android",
            "com.reddit.frontpage",
            "com.snapchat.android",
            twitterPackage,
            discordPackage,
            tiktokPackage,
            facebookPackage,
            "com.instagram.barcelona",
            "com.pinterest",
            "tv.twitch.android.app"
        )

        /**
         * The when drops each family variant that was not chosen, whether it came from the
         * installed list or the imported set. Example: with com.facebook.lite installed,
         * com.facebook.katana is removed even if it is installed too.
         */
        val allRelevantPackages = (appMap.keys + EXTREMELY_DISTRACTING_PACKAGES + targetSocialPackages)
            .filter { 
                it != ownPackageName && when {
                    it == "com.ss.android.ugc.trill" -> it == tiktokPackage
                    it == "com.zhiliaoapp.musically.go" -> it == tiktokPackage
                    it == "com.zhiliaoapp.musically" -> it == tiktokPackage
                    it == "com.twitter.android" || it == "com.twitter.android.lite" -> it == twitterPackage
                    it == "com.facebook.katana" || it == "com.facebook.lite" -> it == facebookPackage
                    it == "com.discord" || it == "com.discord.canary" -> it == discordPackage
                    else -> true
                }
            }
            .distinct()

        /**
         * The first matching check decides the result, so the keep-list check must come before the
         * name and label filters.
         */
        fun isIgnored(pkg: String, label: String): Boolean {
            // NEVER filter these defined ones, even if they look like internal overlays
            if (pkg in EXTREMELY_DISTRACTING_PACKAGES || pkg in targetSocialPackages) {
                // This also keeps an uninstalled entry with no fallbackLabels entry, whose label
                // is just its package name.
                return false
            }

            if (pkg.contains(".accessibility") ||
                pkg.startsWith("com.accessibility.") ||
                pkg.startsWith("com.android.internal") ||
                pkg.contains(".overlay") ||
                pkg.startsWith("com.google.android.overlay") ||
                pkg.startsWith("com.samsung.android.overlay") ||
                pkg.startsWith("com.samsung.android.app.notes.addons") ||
                pkg.startsWith("com.sec.android.app.launcher") ||
                pkg.startsWith("com.qualcomm.") ||
                pkg.startsWith("com.mediatek.")
            ) {
                return true
            }

            // filter packages where the label is missing or just a package name
            if (label == pkg || 
                (label.startsWith("com.") && !label.contains(" ")) || 
                (label.startsWith("android.") && !label.contains(" ")) || 
                (label.startsWith("sec.") && !label.contains(" ")) ||
                (label.contains(".") && !label.contains(" "))
            ) {
                // Any label that has a dot and no space counts as a package name. Example:
                // "com.foo.bar" and "Foo.App" are dropped, but "Mr. Foo" is kept.
                return true
            }

            return false
        }

        /**
         * The label comes from PackageManager, then fallbackLabels for uninstalled entries, then
         * the package name itself.
         */
        return allRelevantPackages
            .map { pkg ->
                val label = appMap[pkg]
                    ?: fallbackLabels[pkg]
                    ?: pkg
                InstalledApp(pkg, label)
            }
            .filter { !isIgnored(it.packageName, it.label) }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Replaces the context used for permission checks, refreshes the checks at once and starts the
     * timer service. Each call sends a new start request.
     */
    fun bindContext(context: Context) {
        pendingPermissionContext = context
        refreshPermissions()
        startTimerService(context)
    }

    /**
     * Permission statuses change in state only here, so after openPermissionSettings they stay
     * stale until this method runs again.
     */
    fun refreshPermissions() {
        val context = pendingPermissionContext ?: app
        _uiState.update { state ->
            state.copy(permissionStatuses = PermissionUtils.getAllStatuses(context))
        }
    }

    fun openPermissionSettings(context: Context, type: PermissionType) {
        context.startActivity(PermissionUtils.createSettingsIntent(context, type))
    }

    /**
     * State changes at once without waiting for the write. Later emissions update
     * onboardingCompleted but leave showOnboarding alone after the first load.
     */
    fun completeOnboarding() {
        viewModelScope.launch { repository.setOnboardingCompleted(true) }
        _uiState.update { it.copy(showOnboarding = false, onboardingCompleted = true) }
    }

    fun showOnboarding() {
        _uiState.update { it.copy(showOnboarding = true) }
    }

    fun hideOnboarding() {
        _uiState.update { it.copy(showOnboarding = false) }
    }

    /**
     * A short password is rejected synchronously. Hashing runs off the main thread, and the user
     * counts as unlocked as soon as the hash is saved.
     */
    fun createPassword(password: String) {
        if (password.length < 4) { _uiState.update { it.copy(passwordError = "Password must be at least 4 characters.") }; return }
        viewModelScope.launch(Dispatchers.Default) {
            repository.setPasswordHash(PasswordUtils.hash(password))
            _uiState.update { it.copy(hasPassword = true, isUnlocked = true, passwordError = null) }
        }
    }

    /**
     * The stored hash is taken from the state snapshot at call time, before the coroutine starts.
     */
    fun unlock(password: String) {
        val stored = _uiState.value.preferences.passwordHash
        viewModelScope.launch(Dispatchers.Default) { unlockAction(password, stored) }
    }

    /**
     * The new password's length is checked first, so a short new password reports that error even
     * when the current password is wrong.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        val stored = _uiState.value.preferences.passwordHash
        if (newPassword.length < 4) {
            _uiState.update { it.copy(passwordError = "New password must be at least 4 characters.") }
            return
        }
        viewModelScope.launch(Dispatchers.Default) { changePasswordAction(currentPassword, stored, newPassword) }
    }

    fun clearPasswordError() {
        _uiState.update { it.copy(passwordError = null) }
    }

    fun lock() {
        _uiState.update { it.copy(isUnlocked = false, passwordError = null) }
    }

    fun setBlockingEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.setBlockingEnabled(enabled) }
    }

    /**
     * Checks run in order. An unknown package is ignored. Unblocking an app whose timer expired
     * resets its usage instead of changing the blocked set. Blocking an expired app does nothing.
     * A timed app that is not extremely distracting cannot be toggled. Example: a timed app that
     * ran out, called with blocked = false, only gets resetAppUsage.
     */
    fun toggleBlockedPackage(packageName: String, blocked: Boolean) {
        val targetApp = _uiState.value.blockableApps.find { it.packageName == packageName } ?: return
        if (!blocked && targetApp.isTimerExpired) {
            viewModelScope.launch { repository.resetAppUsage(packageName) }
            return
        }
        if (targetApp.isTimerExpired) return

        if (!targetApp.isExtremelyDistracting && targetApp.hasTimer) return
        viewModelScope.launch {
            // The blocked set is read inside the coroutine from the latest preferences, then
            // written back whole with the package added or removed.
            val current = _uiState.value.preferences.blockedPackages
            val next = if (blocked) current + packageName else current - packageName
            repository.setBlockedPackages(next)
        }
    }

    fun resetAppUsage(packageName: String) {
        viewModelScope.launch { repository.resetAppUsage(packageName) }
    }

    /**
     * Blocked apps, expired timers and distracting apps locked for today keep their current limit.
     */
    fun setAppTimerLimit(packageName: String, minutes: Int) {
        val targetApp = _uiState.value.blockableApps.find { it.packageName == packageName } ?: return
        if (targetApp.isBlocked) return
        if (targetApp.isTimerExpired) return
        if (targetApp.isExtremelyDistracting && targetApp.isTimerLockedForToday) return
        // Both kinds share one minimum but have separate caps. Example: for a distracting app, a
        // request above EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES is lowered to that cap, and a
        // request below OTHER_APP_MIN_LIMIT_MINUTES is raised to it.
        val maxMins = if (targetApp.isExtremelyDistracting) EXTREMELY_DISTRACTING_MAX_LIMIT_MINUTES else OTHER_APP_MAX_LIMIT_MINUTES
        val safeMinutes = minutes.coerceIn(OTHER_APP_MIN_LIMIT_MINUTES, maxMins)
        viewModelScope.launch { repository.setTimer(packageName, safeMinutes) }
    }

    fun removeAppTimer(packageName: String) {
        val targetApp = _uiState.value.blockableApps.find { it.packageName == packageName } ?: return
        // A distracting app keeps its timer through this path, and an expired timer cannot be
        // removed.
        if (targetApp.isExtremelyDistracting || targetApp.isTimerExpired) return
        viewModelScope.launch { repository.removeTimer(packageName) }
    }

    fun setNightBlockEdApps(enabled: Boolean) {
        viewModelScope.launch { repository.setNightBlockEdApps(enabled) }
    }

    fun addExtremelyDistractingApp(packageName: String) {
        // Blank names and this app's own package are rejected, so the app cannot add itself.
        if (packageName.isBlank() || packageName == app.packageName) return
        viewModelScope.launch { repository.addUserExtremelyDistractingPackage(packageName) }
    }

    fun removeExtremelyDistractingApp(packageName: String) {
        // Built-in entries stay; only other packages reach the repository.
        if (packageName in EXTREMELY_DISTRACTING_PACKAGES) return
        viewModelScope.launch { repository.removeUserExtremelyDistractingPackage(packageName) }
    }

    fun setReminderText(text: String) {
        viewModelScope.launch { repository.setReminderText(text) }
    }

    fun setTimerLimitMessage(text: String) {
        viewModelScope.launch { repository.setTimerLimitMessage(text) }
    }

    fun setExtremelyDistractingLimitMessage(text: String) {
        viewModelScope.launch { repository.setExtremelyDistractingLimitMessage(text) }
    }

    fun setShortsBlockedMessage(text: String) {
        viewModelScope.launch { repository.setShortsBlockedMessage(text) }
    }

    fun setNightBlockMessage(text: String) {
        viewModelScope.launch { repository.setNightBlockMessage(text) }
    }

    fun setTimeNoticeTitle(text: String) {
        viewModelScope.launch { repository.setTimeNoticeTitle(text) }
    }

    fun activateMasterUnblock(durationMinutes: Int) {
        viewModelScope.launch { repository.activateMasterUnblock(durationMinutes) }
    }

    fun cancelMasterUnblock() {
        viewModelScope.launch { repository.cancelMasterUnblock() }
    }

    fun setBackgroundImageUri(uri: String) {
        // The extension of the same name copies the image into filesDir and stores its file uri.
        viewModelScope.launch(Dispatchers.IO) { copyBackgroundImageUri(uri) }
    }

    fun setBlockingStrategy(strategy: BlockingStrategy) {
        viewModelScope.launch { repository.setBlockingStrategy(strategy) }
    }

    fun setMotto(text: String) {
        viewModelScope.launch { repository.setMotto(text) }
    }

    /**
     * startForegroundService requires the started service to call startForeground soon after, or
     * Android stops it.
     */
    private fun startTimerService(context: Context) {
        val intent = Intent(context, YouTubeTimerService::class.java)
        context.startForegroundService(intent)
    }

    private fun updateDeviceOwnerStatus() {
        val dpm = app.getSystemService(android.app.admin.DevicePolicyManager::class.java)
        // A missing DevicePolicyManager counts as not being device owner.
        val isOwner = dpm?.isDeviceOwnerApp(app.packageName) ?: false
        _uiState.update { it.copy(isDeviceOwner = isOwner) }
    }
}

private const val OVERLAY_IMAGE_PREFIX = "block_overlay_image_"

/**
 * Labels for well-known packages, used when PackageManager has none because the app is not
 * installed. PreferencesCollector also uses them for user-added packages.
 */
val fallbackLabels: Map<String, String> = mapOf(
    "com.instagram.android" to "Instagram",
    "com.zhiliaoapp.musically" to "TikTok",
    "com.ss.android.ugc.trill" to "TikTok",
    "com.zhiliaoapp.musically.go" to "TikTok Lite",
    "com.reddit.frontpage" to "Reddit",
    "com.snapchat.android" to "Snapchat",
    "com.twitter.android" to "X (Twitter)",
    "com.twitter.android.lite" to "X Lite",
    "com.discord" to "Discord",
    "com.discord.canary" to "Discord Canary",
    "com.facebook.katana" to "Facebook",
    "com.facebook.lite" to "Facebook Lite",
    "com.facebook.orca" to "Messenger",
    "com.instagram.barcelona" to "Threads",
    "com.pinterest" to "Pinterest",
    "tv.twitch.android.app" to "Twitch",
    "xyz.blueskyweb.app" to "Bluesky",
    "com.tumblr" to "Tumblr",
    "com.bereal.ft" to "BeReal"
)
