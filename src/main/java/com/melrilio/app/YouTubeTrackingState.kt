/*
 * Holds process-wide flags about the foreground app, YouTube and Shorts activity, the limit, and
 * the notice and block overlay. Writers use the synchronized methods below. Readers call snapshot
 * to get all six values together under the same lock, instead of reading fields one at a time.
 */
package com.melrilio.app

object YouTubeTrackingState {
    data class Snapshot(
        val isYouTubeForeground: Boolean,
        val isShortsActive: Boolean,
        val isYouTubeLimitReached: Boolean,
        val isNoticeActive: Boolean,
        val isBlockOverlayActive: Boolean,
        val foregroundPackage: String?
    )

    @Volatile var isYouTubeForeground: Boolean = false
        private set
    @Volatile var isShortsActive: Boolean = false
        private set
    @Volatile var isYouTubeLimitReached: Boolean = false
    @Volatile var isNoticeActive: Boolean = false
    @Volatile var isBlockOverlayActive: Boolean = false
    @Volatile var foregroundPackage: String? = null
        private set

    /**
     * This shares the lock with the update methods, so it never sees one of their updates only
     * half applied.
     */
    @Synchronized
    fun snapshot(): Snapshot = Snapshot(
        isYouTubeForeground = isYouTubeForeground,
        isShortsActive = isShortsActive,
        isYouTubeLimitReached = isYouTubeLimitReached,
        isNoticeActive = isNoticeActive,
        isBlockOverlayActive = isBlockOverlayActive,
        foregroundPackage = foregroundPackage
    )

    @Synchronized
    fun updateForeground(packageName: String) {
        foregroundPackage = packageName
    }

    @Synchronized
    fun setYouTubeTracking(foreground: Boolean, shortsActive: Boolean) {
        isYouTubeForeground = foreground
        isShortsActive = shortsActive
    }

    @Synchronized
    fun clearYouTubeForeground() {
        isYouTubeForeground = false
        isShortsActive = false
    }

    /**
     * Returns every field to its starting value, including the three publicly settable flags.
     */
    @Synchronized
    fun reset() {
        isYouTubeForeground = false
        isShortsActive = false
        isYouTubeLimitReached = false
        isNoticeActive = false
        isBlockOverlayActive = false
        foregroundPackage = null
    }
}
