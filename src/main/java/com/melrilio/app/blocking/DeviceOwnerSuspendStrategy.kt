/*
 * Blocks apps by suspending them through DevicePolicyManager, which only takes effect when this
 * app is the device owner.
 */
package com.melrilio.app.blocking

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.melrilio.app.receiver.MyDeviceAdminReceiver

class DeviceOwnerSuspendStrategy : BlockStrategy {
    override fun blockPackage(
        context: Context,
        packageName: String,
        message: String,
        backgroundUri: String
    ) {
        // Suspends just this package. The message and backgroundUri go unused here.
        updateSuspendedPackages(context, setOf(packageName), true)
    }

    override fun updateSuspendedPackages(context: Context, packages: Set<String>, suspend: Boolean) {
        // If the policy service is missing or the app is not device owner, the method returns
        // quietly and nothing changes.
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        val admin = ComponentName(context, MyDeviceAdminReceiver::class.java)
        // One call either suspends or unsuspends every package in the set, depending on suspend.
        dpm.setPackagesSuspended(admin, packages.toTypedArray(), suspend)
    }
}
