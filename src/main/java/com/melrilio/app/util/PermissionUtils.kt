/*
 * Reports whether the app holds each of the four system grants it relies on, and builds the
 * settings screen intent a user needs to grant each one. getAllStatuses runs every check afresh on
 * each call and pairs each result with its display title and description. allGranted reduces that
 * list to one flag. No state is cached or shared between calls, so the checks can run in any order
 * and always reflect the current system settings.
 */
package com.melrilio.app.util

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import com.melrilio.app.FocusAccessibilityService

object PermissionUtils {
    fun getAllStatuses(context: Context): List<PermissionStatus> {
        return listOf(
            PermissionStatus(
                type = PermissionType.ACCESSIBILITY,
                isGranted = isAccessibilityServiceEnabled(context),
                title = "Accessibility Service",
                description = "Required to detect YouTube Shorts and block distracting apps."
            ),
            PermissionStatus(
                type = PermissionType.OVERLAY,
                isGranted = Settings.canDrawOverlays(context),
                title = "Display Over Other Apps",
                description = "Required to show the custom block reminder overlay."
            ),
            PermissionStatus(
                type = PermissionType.USAGE_ACCESS,
                isGranted = hasUsageAccess(context),
                title = "Usage Access",
                description = "Required for the foreground service to track YouTube usage time."
            ),
            PermissionStatus(
                type = PermissionType.BATTERY_OPTIMIZATION,
                isGranted = isBatteryOptimizationDisabled(context),
                title = "Battery Optimization Exemption",
                description = "Prevents Android from stopping background focus services."
            )
        )
    }

    /**
     * True only when every entry passes, and each call re-runs all four system checks.
     */
    fun allGranted(context: Context): Boolean {
        return getAllStatuses(context).all { it.isGranted }
    }

    /**
     * The secure setting holds enabled services as colon-separated component names. The exact full
     * form, such as "com.melrilio.app/com.melrilio.app.FocusAccessibilityService", must appear as
     * one whole entry. A null setting, meaning no services are enabled, gives false.
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val expected = context.packageName + "/" + FocusAccessibilityService::class.java.name
        return enabledServices.split(':').any { entry ->
            TextUtils.equals(entry, expected)
        }
    }

    /**
     * Only MODE_ALLOWED counts as granted. Any other mode, including MODE_DEFAULT, returns false.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Overlay and battery-optimization intents carry a "package:" URI, so the system opens the
     * page or dialog for this app directly. Accessibility and usage access open the general system
     * lists, where the user must find the app.
     */
    fun createSettingsIntent(context: Context, type: PermissionType): Intent {
        return when (type) {
            PermissionType.ACCESSIBILITY ->
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

            PermissionType.OVERLAY ->
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                )

            PermissionType.USAGE_ACCESS ->
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

            PermissionType.BATTERY_OPTIMIZATION ->
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}")
                )
        }
    }
}
