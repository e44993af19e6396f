package com.melrilio.app

import android.app.Application
import android.content.Context
import com.melrilio.app.data.AppPreferencesRepository

class MelriLioApp : Application() {
    /** One repository for the process; every screen and service reads and writes through it. */
    val preferencesRepository: AppPreferencesRepository by lazy { AppPreferencesRepository(this) }

    companion object {
        fun get(context: Context): MelriLioApp = context.applicationContext as MelriLioApp
    }
}
