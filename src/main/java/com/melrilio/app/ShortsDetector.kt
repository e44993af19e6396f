package com.melrilio.app

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Detects a Shorts screen by looking for known resource-id fragments
 * in the accessibility node tree.
 */
object ShortsDetector {

    /** Resource-id fragments that identify a Shorts screen. */
    val resourceIdSignatures: List<String> = listOf(
        "reel_watch",
        "reel_container",
        "reel_pager",
        "reel_recycler",
        "reel_video",
        "reel_player",
        "shorts_player",
        "shorts_video",
        "shorts_reel",
        "shorts_container",
    )

    /** Entrypoint walker; a null root never matches. */
    fun isShortsScreen(root: AccessibilityNodeInfo?): Boolean {
        if (root == null) return false
        // The root is never recycled here; only children fetched in walk are.
        return walk(root)
    }

    /**
     * Depth-first walk. For every child:
     *   - check the resource-id string for signature fragments
     *   - recurse
     *   - recycle the child obtained via `getChild(i)` on return.
     */
    private fun walk(node: AccessibilityNodeInfo): Boolean {
        if (matchesNode(node)) return true

        val childCount = node.childCount
        var i = 0
        while (i < childCount) {
            val child = node.getChild(i)
            if (child != null) {
                // Recycling in finally also covers the early return when a descendant matches.
                try {
                    if (walk(child)) return true
                } finally {
                    // Recycle the child fetched from `getChild`.
                    child.recycle()
                }
            }
            i++
        }
        return false
    }

    /** Matches the viewIdResourceName against any known signature (case-insensitive). */
    private fun matchesNode(node: AccessibilityNodeInfo): Boolean {
        val viewId = node.viewIdResourceName ?: ""
        return matchesViewId(viewId)
    }

    fun matchesViewId(viewId: String?): Boolean {
        // A null id becomes empty and matches nothing; lowercasing makes the match
        // case-insensitive against the lowercase signatures.
        val id = viewId.orEmpty().lowercase()
        // Ids that look like tab-bar or button furniture never count as a Shorts screen.
        if (id.contains("tab") || id.contains("navigation") || id.contains("bar") || id.contains("button")) {
            return false
        }
        return resourceIdSignatures.any { id.contains(it) }
    }
}
