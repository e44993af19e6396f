/*
 * Lists the four permission kinds a PermissionStatus can carry.
 */
package com.melrilio.app.util

enum class PermissionType {
    ACCESSIBILITY,
    OVERLAY,
    USAGE_ACCESS,
    BATTERY_OPTIMIZATION
}
