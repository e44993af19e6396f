/*
 * Drives MainActivity under Robolectric through first setup, unlocking, locking and an ended beta,
 * and checks both the Compose screens and the stored preferences. The top-level helpers either
 * seed state before a launch (setUpUser, setPermissions) or act on the running screen (awaitText,
 * unlock), and MainScreenTest calls them too. Each test starts the activity through launch(),
 * which records the scenario so closeScenarios can close it after the test. The rule order makes
 * ResetStateRule run before the compose rule. When betaOver() is true, a test only waits for the
 * end screen and stops.
 */
package com.melrilio.app

import android.app.AppOpsManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.melrilio.app.util.PasswordUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * Polls the semantics tree for up to five seconds until at least one node shows the text. Unlike
 * onNodeWithText, it still passes when several nodes match, and waitUntil throws if the time runs
 * out.
 */
fun ComposeTestRule.awaitText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Stores a password and a finished onboarding, as a user who has set the app up already. */
fun setUpUser(password: String = "secret1") = runBlocking {
    // The stored hash is what the lock screen checks, so this default must stay equal to the
    // default in unlock().
    repository.setPasswordHash(PasswordUtils.hash(password))
    repository.setOnboardingCompleted(true)
}

fun ComposeTestRule.unlock(password: String = "secret1") {
    // Waits for the lock screen to compose first, because before that there is no Password field
    // to type into.
    awaitText("Welcome back")
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Unlock").performClick()
}

/** Sets the four permissions that onboarding asks for, as the user would in the system settings. */
fun setPermissions(granted: Boolean) {
    val context = context()
    // The setting holds package/class component names, so an empty string leaves no accessibility
    // service enabled.
    Settings.Secure.putString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        if (granted) "${context.packageName}/${FocusAccessibilityService::class.java.name}" else "",
    )
    ShadowSettings.setCanDrawOverlays(granted)
    shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT,
    )
    shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, granted)
}

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val reset = ResetStateRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** No activity, view model or collector of one test lives on into the next. */
    @After
    fun closeScenarios() = scenarios.forEach { it.close() }

    @Test
    fun newUserCreatesPasswordThenOnboardsToMainScreen() {
        setPermissions(false)
        val scenario = launch()
        // Returning the Unit from awaitText ends the test at this point, so the rest runs only
        // while the beta is on.
        if (betaOver()) return compose.awaitText("The beta has ended")
        compose.awaitText("Create a password")
        compose.onNodeWithText("Password").performTextInput("abc")
        compose.onNodeWithText("Create password").performClick()
        // A three-character password is rejected, and the creation screen stays up.
        compose.awaitText("Password must be at least 4 characters.")
        compose.onNodeWithText("Create a password").assertExists()

        compose.onNodeWithText("Password").performTextReplacement("defg")
        compose.onNodeWithText("Create password").performClick()
        compose.awaitText("Accessibility Service")
        // There are four Required labels, one for each permission that setPermissions(false) left
        // off.
        assertEquals(4, compose.onAllNodesWithText("Required").fetchSemanticsNodes().size)
        compose.onNodeWithText("Grant all permissions to continue").assertIsNotEnabled()

        val actions = listOf(
            Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_USAGE_ACCESS_SETTINGS,
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )
        // Drains the intents started so far, so the loop below sees only the ones started by the
        // Open settings buttons.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            while (shadow.nextStartedActivity != null) Unit
        }
        // The buttons are expected in the same order as the actions. performScrollTo brings the
        // lower cards on screen before they are clicked.
        actions.forEachIndexed { index, action ->
            compose.onAllNodesWithText("Open settings")[index].performScrollTo().performClick()
            scenario.onActivity { assertEquals(action, shadowOf(it).nextStartedActivity.action) }
        }

        // Back from the system settings with every permission granted.
        setPermissions(true)
        // Dropping to STARTED and then rising to RESUMED replays onResume, just as returning from
        // the system settings would.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.awaitText("Continue")
        assertEquals(4, compose.onAllNodesWithText("Granted").fetchSemanticsNodes().size)
        compose.onNodeWithText("Continue").performScrollTo().assertIsEnabled().performClick()
        compose.awaitText("Apps")
        // Finishing onboarding stores both the completion flag and the hash of the second password
        // that was typed.
        assertEquals(true, prefs().onboardingCompleted)
        assertTrue(PasswordUtils.verify("defg", prefs().passwordHash))
    }

    @Test
    fun relaunchAsksForThePassword() {
        setUpUser()
        launch()
        if (betaOver()) return compose.awaitText("The beta has ended")
        compose.awaitText("Welcome back")
        // A wrong password shows the error, and the field is cleared so that unlock() types into
        // an empty field.
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Unlock").performClick()
        compose.awaitText("Incorrect password.")
        compose.onNodeWithText("Password").performTextClearance()
        compose.unlock()
        compose.awaitText("Apps")
    }

    @Test
    fun lockButtonAndThirtySecondsInTheBackgroundLockTheApp() {
        setUpUser()
        val scenario = launch()
        if (betaOver()) return compose.awaitText("The beta has ended")
        compose.unlock()
        compose.awaitText("Lock")
        // The Lock button alone brings back the lock screen, and unlocking again returns to Apps.
        compose.onNodeWithText("Lock").performClick()
        compose.unlock()
        compose.awaitText("Apps")

        // backgroundedAt is what onStop recorded; moving it back stands for time spent in the background.
        val backgroundedAt = MainActivity::class.java.getDeclaredField("backgroundedAt").apply { isAccessible = true }
        // CREATED runs onStop, which records backgroundedAt. Subtracting ms makes the stay in the
        // background look ms longer, and RESUMED then runs the check on return. With 10_000 the
        // app stays open; with 30_000 it locks.
        fun backgroundFor(ms: Long) {
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.onActivity { backgroundedAt.setLong(it, backgroundedAt.getLong(it) - ms) }
            scenario.moveToState(Lifecycle.State.RESUMED)
        }
        backgroundFor(10_000)
        // Lets any lock screen compose before its absence is asserted, so the absence is not a
        // false pass.
        compose.waitForIdle()
        compose.onNodeWithText("Welcome back").assertDoesNotExist()
        backgroundFor(30_000)
        compose.awaitText("Welcome back")
    }

    @Test
    fun expiredBetaShowsTheEndScreenAndOffersUninstall() {
        runBlocking { repository.setBetaExpired(true) }
        // Taken before the launch, so any time recorded during the start is at least this value.
        val launchedAt = System.currentTimeMillis()
        val scenario = launch()
        compose.awaitText("The beta has ended")
        // Every start records the device time that the expiry check keeps.
        waitFor { prefs().betaMaxObservedTime >= launchedAt }
        compose.onNodeWithText("Uninstall").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_DELETE, intent.action)
            // ACTION_DELETE with a package: URI is the platform's request to uninstall that
            // package.
            assertEquals("package:${it.packageName}", intent.dataString)
        }
    }
}
