package com.melrilio.app.ui.main

/**
 * Matches the literal file prefix used when copying and deleting overlay images.
 */
private const val OVERLAY_IMAGE_PREFIX = "block_overlay_image_"

/**
 * Labels for user-added packages outside baseApps; packages missing here are labelled with their
 * package name.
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
