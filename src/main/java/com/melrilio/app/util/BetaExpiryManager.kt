/*
 * Decides whether the beta build has expired, and records device and network times that feed that
 * check through AppPreferencesRepository. Callers run syncAndVerifyExpiry to record times, then
 * pass the resulting AppPreferences to isExpired. createUninstallIntent builds the system request
 * to remove the app.
 */
package com.melrilio.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melrilio.app.data.AppPreferences
import com.melrilio.app.data.AppPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

object BetaExpiryManager {
    // 2027-01-01T00:00:00Z
    const val EXPIRY_TIMESTAMP_EPOCH_MS = 1_798_761_600_000L

    fun isExpired(preferences: AppPreferences, now: Long = System.currentTimeMillis()): Boolean {
        // Any one of three signals is enough: a stored expired flag, the current time at or past
        // the cutoff, or a stored observed time at or past it, so the result does not rest on the
        // device clock alone.
        return preferences.betaExpired || now >= EXPIRY_TIMESTAMP_EPOCH_MS || preferences.betaMaxObservedTime >= EXPIRY_TIMESTAMP_EPOCH_MS
    }

    /**
     * Reads the HTTP Date header from a HEAD response, with redirects off so the first response's
     * date is used; a missing header reads as 0 and gives null, as does any failure or timeout
     * after 3 seconds.
     */
    suspend fun fetchNetworkTime(): Long? = withContext(Dispatchers.IO) {
        try {
            val urlConnection = URL("https://www.google.com").openConnection() as HttpURLConnection
            urlConnection.requestMethod = "HEAD"
            urlConnection.connectTimeout = 3000
            urlConnection.readTimeout = 3000
            urlConnection.instanceFollowRedirects = false
            urlConnection.connect()

            val date = urlConnection.date
            urlConnection.disconnect()

            if (date > 0L) date else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Records observed times for the expiry check:
     * 1. Records the device system time.
     * 2. Attempts to fetch network time and records it when available.
     */
    suspend fun syncAndVerifyExpiry(repository: AppPreferencesRepository, deviceNow: Long = System.currentTimeMillis()) {
        // 1. Log device time
        repository.recordObservedTime(deviceNow)

        // 2. Attempt to get network time, which does not depend on the device clock
        val networkTime = fetchNetworkTime()
        if (networkTime != null && networkTime > 0L) {
            // Recorded after the device time, so an offline run still records the device reading.
            repository.recordObservedTime(networkTime)
        }
    }

    /**
     * Opens the system uninstall prompt for this package; NEW_TASK lets it start from a
     * non-Activity context.
     */
    fun createUninstallIntent(context: Context): Intent {
        return Intent(Intent.ACTION_DELETE).apply {
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }
}
