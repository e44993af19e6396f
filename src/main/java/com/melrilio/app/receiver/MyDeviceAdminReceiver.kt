/*
 * Declares a device admin receiver that keeps every inherited DeviceAdminReceiver callback
 * unchanged.
 */
package com.melrilio.app.receiver

import android.app.admin.DeviceAdminReceiver

class MyDeviceAdminReceiver : DeviceAdminReceiver()
