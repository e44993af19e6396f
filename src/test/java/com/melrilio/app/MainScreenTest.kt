/*
 * Checks the main screen's tabs against what they store. Before each test a fake launchable app is
 * installed and all permissions are granted. openMain then launches as a set-up user, unlocks and
 * picks a tab, and the test acts on Compose nodes and waits for the preferences to change. Nodes
 * inside one app card or text field are matched with hasAnyAncestor on that card's or field's test
 * tag. When the beta has ended, openMain returns false and the test stops.
 */
package com.melrilio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.melrilio.app.util.CommitmentPhrase
import com.melrilio.app.util.PasswordUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val GAME = "org.example.game"
private const val INSTAGRAM = "com.instagram.android"

/** Installs a launchable app, so the main screen lists it as the user's own. */
fun installApp(packageName: String, label: String) {
    // The package manager then returns this entry for MAIN/LAUNCHER queries, with the label that
    // the cards and the search show.
    shadowOf(context().packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            }
        },
    )
}

fun ComposeTestRule.typeCommitmentPhrases() {
    // Each phrase field is found by a node that has a text action and shows the phrase, and the
    // same phrase is then typed into it.
    CommitmentPhrase.PHRASES.forEach { phrase ->
        onNode(hasSetTextAction() and hasText(phrase)).performScrollTo().performTextInput(phrase)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0)
    val reset = ResetStateRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeScenario() {
        // Guards the tests that stop before a scenario was ever launched.
        if (::scenario.isInitialized) scenario.close()
    }

    @Before
    fun installGame() {
        installApp(GAME, "Game")
        setPermissions(true)
    }

    /** Launches as a set-up user and unlocks; false when the beta has ended and its screen shows instead. */
    private fun openMain(tab: String = "Apps"): Boolean {
        setUpUser()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The end screen is awaited, so the test still checks something before it returns.
        if (betaOver()) {
            compose.awaitText("The beta has ended")
            return false
        }
        compose.unlock()
        compose.awaitText("Lock")
        // Unlocking opens on Apps. Clicking the tab selects the one the test wants, and clicking
        // Apps again is harmless.
        compose.onNodeWithText(tab).performClick()
        return true
    }

    private fun card(pkg: String): SemanticsMatcher {
        // The list composes only the items near the screen, so it is scrolled to the card before
        // anything inside it is matched.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("app:$pkg"))
        return hasAnyAncestor(hasTestTag("app:$pkg"))
    }

    private fun setLimit(pkg: String, minutes: String) {
        val inCard = card(pkg)
        // Replaces whatever the card's limit field holds, then applies the new value.
        compose.onNode(hasSetTextAction() and inCard).performTextReplacement(minutes)
        compose.onNode(hasText("Set limit") and inCard).performClick()
    }

    @Test
    fun blockSwitchBlocksAndUnblocksAnApp() {
        if (!openMain()) return
        val switch = compose.onNode(isToggleable() and card(GAME))
        switch.assertIsOff().performClick()
        waitFor { GAME in prefs().blockedPackages }
        // After the first click the switch reads on, and the second click turns it off again.
        switch.assertIsOn().performClick()
        waitFor { GAME !in prefs().blockedPackages }
        compose.waitForIdle()
        switch.assertIsOff()
    }

    @Test
    fun limitIsCappedAndOnlyAnOrdinaryAppsLimitCanBeRemoved() {
        if (!openMain()) return
        // 90 minutes is capped to 60 for an ordinary app.
        setLimit(GAME, "90")
        waitFor { prefs().timerLimits[GAME] == 60 }
        compose.onNode(hasText("Remove limit") and card(GAME)).performClick()
        waitFor { GAME !in prefs().timerLimits }

        setLimit(INSTAGRAM, "45")
        // 45 minutes is capped to 20 for an extremely distracting app, and such an app has no
        // Remove limit button.
        waitFor { prefs().timerLimits[INSTAGRAM] == 20 }
        compose.onNode(hasText("Remove limit") and card(INSTAGRAM)).assertDoesNotExist()
    }

    @Test
    fun expiredAppShowsItAndItsUsageCanBeReset() {
        runBlocking {
            repository.setTimer(GAME, 1)
            // 60 seconds of a 1-minute limit marks the app as out of time today.
            repository.updateAppUsage(GAME, 60, LocalDate.now().toString())
        }
        if (!openMain()) return
        compose.onNode(hasText("Time is up for today") and card(GAME)).assertExists()
        compose.onNode(hasText("Reset usage") and card(GAME)).performClick()
        waitFor { prefs().getUsageSeconds(GAME) == 0L }
        compose.waitForIdle()
        // After the reset the card reads 0 used of the same 1-minute limit.
        compose.onNode(hasText("0 of 1 min used today") and card(GAME)).assertExists()
    }

    @Test
    fun editedTextsAreSavedAndStillThereAfterARelaunch() {
        if (!openMain("Texts")) return
        val labels = listOf(
            "Blocked app reminder", "Time limit message", "Extremely distracting limit message", "Shorts message",
            "Night block message", "Time notice title", "Motto",
        )
        for (label in labels) {
            val inField = hasAnyAncestor(hasTestTag("text:$label"))
            compose.onNode(hasSetTextAction() and inField).performScrollTo().performTextReplacement("My $label")
            compose.onNode(hasText("Save") and inField).performScrollTo().performClick()
        }
        // The Motto field is saved last, so once its value is stored all earlier saves have been
        // stored too.
        waitFor { prefs().motto == "My Motto" }
        with(prefs()) {
            assertEquals(
                labels.map { "My $it" },
                listOf(reminderText, timerLimitMessage, extremelyDistractingLimitMessage, shortsBlockedMessage,
                    nightBlockMessage, timeNoticeTitle, motto),
            )
        }

        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // A new activity starts locked, so it has to be unlocked before the Texts tab can be
        // reached.
        compose.unlock()
        compose.awaitText("Texts")
        compose.onNodeWithText("Texts").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("text:Night block message")))
            .performScrollTo().assertTextContains("My Night block message")
    }

    @Test
    fun pickedImageIsCopiedIntoTheAppsFilesAndClearingDeletesIt() {
        val picked = Uri.parse("content://org.example.photos/cat.png")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // The picker result points at this content URI, and the resolver serves these five bytes
        // for it.
        shadowOf(context().contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        if (!openMain("Texts")) return
        compose.onNodeWithText("Choose image").performScrollTo().performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Answers the GET_CONTENT request as a picker would, returning the picked URI.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // The copy replaces the content URI with a file: URI.
        waitFor { prefs().backgroundImageUri.startsWith("file:") }
        val copy = File(Uri.parse(prefs().backgroundImageUri).path!!)
        // The copy lives in filesDir and holds the same bytes.
        assertEquals(context().filesDir, copy.parentFile)
        assertTrue(bytes.contentEquals(copy.readBytes()))

        compose.onNodeWithText("Clear image").performScrollTo().performClick()
        waitFor { prefs().backgroundImageUri == "" }
        // Clearing empties the stored URI and deletes the copied file.
        assertFalse(copy.exists())
    }

    @Test
    fun changePasswordNeedsTheCurrentOne() {
        if (!openMain("Account")) return
        compose.onNodeWithText("Change password").performClick()
        compose.onNode(hasSetTextAction() and hasText("Current password")).performTextInput("wrong")
        compose.onNode(hasSetTextAction() and hasText("New password")).performTextInput("better1")
        compose.onNodeWithText("Change").performClick()
        compose.awaitText("Current password is incorrect.")

        // Only the current password is corrected; the new one typed before is kept.
        compose.onNode(hasSetTextAction() and hasText("Current password")).performTextReplacement("secret1")
        compose.onNodeWithText("Change").performClick()
        waitFor { PasswordUtils.verify("better1", prefs().passwordHash) }
        // Waits until the change dialog has closed before moving on.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Current password")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Lock").performClick()
        compose.unlock("better1")
        compose.awaitText("Apps")
    }

    @Test
    fun userExtremelyDistractingAppIsAddedAndRemovedOnlyWithTheCommitment() {
        if (!openMain("Focus")) return
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Search apps"))
        // "gam" finds the app labelled "Game" that was installed in installGame.
        compose.onNode(hasSetTextAction() and hasText("Search apps")).performTextInput("gam")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Add"))
        compose.onNodeWithText("Add").performClick()
        waitFor { GAME in prefs().userExtremelyDistractingPackages }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Added by you"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Remove"))
        compose.onNodeWithText("Remove").performClick()

        compose.awaitText("Remove Game from ED list")
        // Confirm stays disabled until every commitment phrase has been typed.
        compose.onNodeWithText("Confirm").assertIsNotEnabled()
        compose.typeCommitmentPhrases()
        compose.onNodeWithText("Confirm").assertIsEnabled().performClick()
        waitFor { GAME !in prefs().userExtremelyDistractingPackages }
    }

    @Test
    fun nightBlockSwitchIsStored() {
        if (!openMain("Focus")) return
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Night block for ED apps"))
        compose.onNode(isToggleable()).performClick()
        waitFor { prefs().nightBlockEdApps }
    }

    @Test
    fun masterUnblockNeedsTheCommitmentAndCanBeRevoked() {
        if (!openMain("Focus")) return
        val before = System.currentTimeMillis()
        compose.onNodeWithText("Activate (10 min)").performClick()
        compose.awaitText("Activate Master Unblock")
        compose.onNodeWithText("Confirm").assertIsNotEnabled()
        compose.typeCommitmentPhrases()
        compose.onNodeWithText("Confirm").performClick()
        waitFor { prefs().isMasterUnblockActive() }
        // The expiry must lie ten minutes after some moment between the click and now.
        assertTrue(prefs().masterUnblockExpiresAt in before + 10 * 60_000L..System.currentTimeMillis() + 10 * 60_000L)
        compose.awaitText("Revoke Early & Re-lock Apps")

        compose.onNodeWithText("Revoke Early & Re-lock Apps").performClick()
        waitFor { prefs().masterUnblockExpiresAt == 0L }
        compose.awaitText("Duration: 10 minutes (Daily budget left: 50m)")
    }

    @Test
    fun permissionsRefreshAndOnboardingReopensWithASkip() {
        // Permissions are off at launch so that the Account tab offers Refresh permissions.
        setPermissions(false)
        if (!openMain("Account")) return
        compose.awaitText("Refresh permissions")
        setPermissions(true)
        // Refreshing reads the permissions again without a relaunch.
        compose.onNodeWithText("Refresh permissions").performClick()
        compose.awaitText("All permissions granted")

        compose.onNodeWithText("Open onboarding").performClick()
        compose.awaitText("Accessibility Service")
        // Sign out leaves onboarding, and the test expects the main screen with its Lock button.
        compose.onNodeWithText("Sign out").performClick()
        compose.awaitText("Lock")
    }
}
