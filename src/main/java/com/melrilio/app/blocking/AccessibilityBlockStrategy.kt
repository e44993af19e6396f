/*
 * Blocks an app through an accessibility service instead of suspending it: it sends the user to
 * the home screen, then starts the block overlay activity.
 */
package com.melrilio.app.blocking

import android.accessibilityservice.AccessibilityService
import android.content.Context
import com.melrilio.app.BlockOverlayActivity

class AccessibilityBlockStrategy(
    private val performHomeAction: () -> Unit
) : BlockStrategy {

    companion object {
        fun fromService(service: AccessibilityService): AccessibilityBlockStrategy {
            // The lambda keeps the service and triggers its global home action each time a package
            // is blocked.
            return AccessibilityBlockStrategy {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            }
        }
    }

    override fun blockPackage(
        context: Context,
        packageName: String,
        message: String,
        backgroundUri: String
    ) {
        // Home runs first, so the blocked app is left before the overlay activity starts.
        performHomeAction()
        context.startActivity(
            BlockOverlayActivity.createIntent(context, message, packageName, backgroundUri)
        )
    }

    override fun updateSuspendedPackages(context: Context, packages: Set<String>, suspend: Boolean) {
        // Accessibility strategy cannot suspend packages.
    }
}
