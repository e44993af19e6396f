/*
 * Checks the preferences repository's rules under Robolectric: timer caps by app kind, how timers
 * replace and restore hard blocks, the timestamps each write stamps, when reminder milestones are
 * dropped, the daily master-unblock budget, the daily reset, reminder choice and the observed-time
 * high mark. Each test writes through `repository` and then reads a fresh snapshot with `prefs()`,
 * which takes the first value of the preferences flow. The order of calls inside a test matters,
 * since later asserts depend on earlier writes; the reset rule keeps tests independent of one
 * another.
 */
package com.melrilio.app.data

import com.melrilio.app.ResetStateRule
import com.melrilio.app.prefs
import com.melrilio.app.repository
import com.melrilio.app.util.BetaExpiryManager
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesRepositoryTest {
    /**
     * Clears the DataStore before each test, so the first reads see built-in defaults, such as
     * instagram's 15-minute limit.
     */
    @get:Rule
    val reset = ResetStateRule()

    /**
     * An ordinary app; instagram is built-in extremely distracting (ED), as the test at 146 shows.
     */
    private val game = "org.example.game"
    private val instagram = "com.instagram.android"
    /**
     * ISO `yyyy-MM-dd` form, the same form the repository stores as `appUsageDate`.
     */
    private val today = LocalDate.now().toString()

    @Test
    fun timerLimitsAreCappedByKind() = runBlocking {
        // Ordinary limits are capped at 60 minutes and ED limits at 20, so 90 becomes 60 and 45
        // becomes 20.
        assertEquals(15, prefs().timerLimits[instagram])
        repository.setTimer(game, 90)
        repository.setTimer(instagram, 45)
        assertEquals(60, prefs().timerLimits[game])
        assertEquals(20, prefs().timerLimits[instagram])
        repository.setTimer(game, 0)
        // A zero limit still yields an effective limit of one minute.
        assertEquals(1, prefs().getEffectiveLimitMinutes(game))
    }

    @Test
    fun timerReplacesHardBlockOfOrdinaryAppAndRemovalRestoresIt() = runBlocking {
        // Both apps start hard-blocked, so the timer calls below hit the replacement rule.
        repository.setBlockedPackages(setOf(game, instagram))
        repository.setTimer(game, 30)
        repository.setTimer(instagram, 10)
        // Changing the limit keeps the record of the block that the timer replaced.
        repository.setTimer(game, 45)
        // Only the ordinary app loses its block; the ED app stays blocked under its timer.
        assertEquals(setOf(instagram), prefs().blockedPackages)
        assertEquals(setOf(game), prefs().timerPriorBlockedPackages)
        // A timed ordinary app cannot be hard-blocked on top of its timer.
        repository.setBlockedPackages(setOf(game, instagram))
        assertEquals(setOf(instagram), prefs().blockedPackages)

        // Removing the timer puts game back into `blockedPackages` and empties the prior-block
        // record.
        repository.removeTimer(game)
        repository.removeTimer(instagram)
        assertTrue(game in prefs().blockedPackages)
        assertTrue(prefs().timerPriorBlockedPackages.isEmpty())
        assertNull(prefs().timerLimits[game])
        // The built-in ED app keeps its 10-minute limit after removal.
        assertEquals(10, prefs().timerLimits[instagram])
    }

    @Test
    fun writesStampTheirTimes() = runBlocking {
        repository.setBlockedPackages(setOf(game))
        // Setting the timer stamps today's date, which locks further changes for today.
        repository.setTimer(instagram, 5)
        repository.addUserExtremelyDistractingPackage("org.example.chat")
        // 300 seconds equals the 5-minute limit, so this write stamps the timer as expired.
        repository.updateAppUsage(instagram, 300, today)
        with(prefs()) {
            assertTrue(isWithinBlockedGrace(game))
            assertTrue(isWithinTimerGrace(instagram))
            assertTrue(isWithinUserEdGrace("org.example.chat"))
            assertTrue(isWithinTimerExpiredGrace(instagram))
            assertEquals(today, timerLastModifiedDates[instagram])
            assertTrue(isTimerLockedForToday(instagram))
        }

        // Unblocking, removing and resetting usage each drop the stamp that the matching write
        // made.
        repository.setBlockedPackages(emptySet())
        repository.removeUserExtremelyDistractingPackage("org.example.chat")
        repository.resetAppUsage(instagram)
        with(prefs()) {
            assertTrue(blockedTimestamps.isEmpty())
            assertTrue(userEdAddedTimestamps.isEmpty())
            assertTrue(timerExpiredTimestamps.isEmpty())
            assertEquals(0L, getUsageSeconds(instagram))
        }
    }

    @Test
    fun reminderMilestonesAreDroppedWhenLimitUsageOrMembershipChanges() = runBlocking {
        fun shown(pkg: String) = prefs().hasShownReminder(pkg, TIMER_REMINDER_START, today)
        for (pkg in listOf(game, "org.example.chat")) {
            repository.markReminderMilestoneShown(pkg, TIMER_REMINDER_START, today)
            assertTrue(shown(pkg))
        }
        // Changing a limit or ED membership drops that app's reminder milestones.
        repository.setTimer(game, 20)
        repository.addUserExtremelyDistractingPackage("org.example.chat")
        assertFalse(shown(game))
        assertFalse(shown("org.example.chat"))

        repository.markReminderMilestoneShown(game, TIMER_REMINDER_ONE_MINUTE, today)
        // Resetting usage also drops milestones already shown.
        repository.resetAppUsage(game)
        assertFalse(prefs().hasShownReminder(game, TIMER_REMINDER_ONE_MINUTE, today))
    }

    @Test
    fun builtInExtremelyDistractingAppsAreNeverUserOnes() = runBlocking {
        repository.addUserExtremelyDistractingPackage(instagram)
        repository.addUserExtremelyDistractingPackage("")
        assertTrue(prefs().userExtremelyDistractingPackages.isEmpty())

        repository.addUserExtremelyDistractingPackage(game)
        assertEquals(setOf(game), prefs().userExtremelyDistractingPackages)
        // A user ED app with no timer of its own gets the 15-minute ED default.
        assertEquals(15, prefs().getEffectiveLimitMinutes(game))
        // Built-in ED apps cannot be removed this way.
        repository.removeUserExtremelyDistractingPackage(instagram)
        assertTrue(prefs().isExtremelyDistracting(instagram))
        repository.removeUserExtremelyDistractingPackage(game)
        assertFalse(prefs().isExtremelyDistracting(game))
        // The limit the app had as an ED app stays, now as an ordinary limit.
        assertEquals(15, prefs().getEffectiveLimitMinutes(game))
    }

    @Test
    fun masterUnblockSpendsADailyBudgetOfSixtyMinutes() = runBlocking {
        val before = System.currentTimeMillis()
        repository.activateMasterUnblock(5)
        // The 10-minute floor applies to a shorter request.
        assertEquals(10, prefs().masterUnblockUsedMinutesToday)
        // Expiry is at least ten minutes past the start.
        assertTrue(prefs().masterUnblockExpiresAt >= before + 10 * 60_000L)
        assertTrue(prefs().isMasterUnblockActive())

        repository.cancelMasterUnblock()
        assertFalse(prefs().isMasterUnblockActive())
        // Cancelling gives nothing back: 10 of the 60 minutes stay spent.
        assertEquals(50, prefs().getRemainingMasterUnblockMinutesToday())

        repository.activateMasterUnblock(60)
        // The 60-minute request is clamped to the 50 minutes left, so the total is 60.
        assertEquals(60, prefs().masterUnblockUsedMinutesToday)
        repository.cancelMasterUnblock()
        repository.activateMasterUnblock(30)
        // With the budget spent, a new request does not activate.
        assertFalse(prefs().isMasterUnblockActive())
    }

    @Test
    fun dailyResetClearsUsageMilestonesAndExpiryAndTheMasterBudgetOnItsOwnDate() = runBlocking {
        val yesterday = LocalDate.now().minusDays(1).toString()
        // 2,000 seconds on yesterday's date, so the reset below clears it.
        repository.updateAppUsage(instagram, 2_000, yesterday)
        repository.markReminderMilestoneShown(instagram, TIMER_REMINDER_START, yesterday)
        repository.activateMasterUnblock(30)
        repository.resetDailyUsageIfNeeded()
        with(prefs()) {
            assertEquals(today, appUsageDate)
            assertTrue(appUsageSeconds.isEmpty())
            assertTrue(reminderMilestones.isEmpty())
            assertTrue(timerExpiredTimestamps.isEmpty())
            // The master budget keeps its own date, today, so this reset leaves its 30 used
            // minutes alone.
            assertEquals(30, masterUnblockUsedMinutesToday)
        }

        val tomorrow = LocalDate.now().plusDays(1).toString()
        // A later date resets the master budget to its full 60 minutes.
        repository.resetDailyUsageIfNeeded(tomorrow)
        assertEquals(tomorrow, prefs().masterUnblockDate)
        assertEquals(60, prefs().getRemainingMasterUnblockMinutesToday(tomorrow))
    }

    @Test
    fun timerRemindersFireAtTheStartAndWhenFiveOrOneMinuteLeftIsCrossed() {
        assertEquals(TIMER_REMINDER_START, dueTimerReminderMilestone(15, 0, 0))
        // Arguments are the limit in minutes, then the previous and current used seconds; 15
        // minutes is 900 seconds, so five minutes left is 600 and one minute left is 840.
        assertEquals(TIMER_REMINDER_FIVE_MINUTES, dueTimerReminderMilestone(15, 599, 600))
        // One step over both thresholds gives the five-minute reminder only.
        assertEquals(TIMER_REMINDER_FIVE_MINUTES, dueTimerReminderMilestone(15, 599, 850))
        assertEquals(TIMER_REMINDER_ONE_MINUTE, dueTimerReminderMilestone(15, 839, 840))
        assertNull(dueTimerReminderMilestone(15, 600, 601))
        // Limits under ten minutes have no five-minute reminder, and under five no one-minute reminder.
        assertNull(dueTimerReminderMilestone(9, 239, 240))
        // A 4-minute limit is 240 seconds; 180 would be one minute left, but nothing is due.
        assertNull(dueTimerReminderMilestone(4, 179, 180))
    }

    @Test
    fun highestObservedTimeIsKeptAndFlagsTheBetaAtItsEnd() = runBlocking {
        repository.recordObservedTime(2_000L)
        repository.recordObservedTime(1_000L)
        repository.recordObservedTime(0L)
        // Smaller and zero times never lower the stored maximum.
        assertEquals(2_000L, prefs().betaMaxObservedTime)
        assertFalse(prefs().betaExpired)

        // A time at the end date sets the stored flag and `isBetaExpired()`.
        repository.recordObservedTime(BetaExpiryManager.EXPIRY_TIMESTAMP_EPOCH_MS)
        assertTrue(prefs().betaExpired)
        assertTrue(prefs().isBetaExpired())
    }
}
