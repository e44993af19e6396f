/*
 * Contract for blocking one package with a message and background, or changing suspension for a
 * set of packages.
 */
package com.melrilio.app.blocking

import android.content.Context

interface BlockStrategy {
    fun blockPackage(context: Context, packageName: String, message: String, backgroundUri: String)
    fun updateSuspendedPackages(context: Context, packages: Set<String>, suspend: Boolean)
}
