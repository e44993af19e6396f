/*
 * Estimates which app is in the foreground from recent usage statistics, and returns null when
 * usage access is missing or no app was used recently. isYouTubeInForeground checks the shared
 * YouTubeTrackingState flag first. It falls back to the usage query only when that flag is false.
 */
package com.melrilio.app.util

import android.app.usage.UsageStatsManager
import android.content.Context
import com.melrilio.app.YouTubeTrackingState

object UsageStatsHelper {
    fun getForegroundPackage(context: Context): String? {
        if (!PermissionUtils.hasUsageAccess(context)) return null

        val usageStatsManager = context.getSystemService(UsageStatsManager::class.java)
            ?: return null

        // The query spans five seconds, but only entries used in the last two are kept. For
        // example, with endTime 100000 the query covers 95000..100000 and keeps lastTimeUsed ≥
        // 98000.
        val endTime = System.currentTimeMillis()
        val startTime = endTime - 5_000L
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            startTime,
            endTime
        ) ?: return null

        // Most recently used package among those active in the last two seconds
        return stats
            .filter { it.lastTimeUsed >= endTime - 2_000L }
            .maxByOrNull { it.lastTimeUsed }
            ?.packageName
    }

    fun isPackageInForeground(context: Context, packageName: String): Boolean {
        return getForegroundPackage(context) == packageName
    }

    fun isYouTubeInForeground(context: Context): Boolean {
        if (YouTubeTrackingState.isYouTubeForeground) return true
        return isPackageInForeground(context, "com.google.android.youtube")
    }
}
