package com.melrilio.app

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.melrilio.app.data.AppPreferences
import com.melrilio.app.data.dataStore
import com.melrilio.app.util.BetaExpiryManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The DataStore delegate keeps one store for the whole sandbox, and YouTubeTrackingState is a process-wide
 * object: both are cleared before each test. Use it as the outer rule (order = 0).
 */
class ResetStateRule : ExternalResource() {
    override fun before() {
        runBlocking { context().dataStore.edit { it.clear() } }
        YouTubeTrackingState.reset()
        FocusAccessibilityService.clearAcknowledgedSession()
    }
}

fun context(): Context = ApplicationProvider.getApplicationContext()

val repository get() = MelriLioApp.get(context()).preferencesRepository

fun prefs(): AppPreferences = runBlocking { repository.preferencesFlow.first() }

/** True once the beta's end date has come: every path through the expiry check then ends there. */
fun betaOver(): Boolean = System.currentTimeMillis() >= BetaExpiryManager.EXPIRY_TIMESTAMP_EPOCH_MS

/** Polls [condition] off the main thread's work, for the DataStore and service coroutines that run on their own threads. */
fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
