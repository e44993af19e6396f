/*
 * Pairs a permission kind with its granted state, title and description.
 */
package com.melrilio.app.util

data class PermissionStatus(
    val type: PermissionType,
    val isGranted: Boolean,
    val title: String,
    val description: String
)
