/*
 * Names the two blocking modes. fromName needs an exact constant name and returns ACCESSIBILITY
 * for null or unknown input.
 */
package com.melrilio.app.blocking

enum class BlockingStrategy {
    ACCESSIBILITY,
    DEVICE_OWNER;

    companion object {
        fun fromName(name: String?): BlockingStrategy {
            return entries.firstOrNull { it.name == name } ?: ACCESSIBILITY
        }
    }
}
