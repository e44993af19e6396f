package com.melrilio.app.util

object YouTubeTrackingStateCompat {
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var isYouTubeForeground: Boolean = false
}
