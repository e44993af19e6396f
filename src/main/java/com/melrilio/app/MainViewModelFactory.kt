/*
 * Builds MainViewModel instances for ViewModelProvider, giving each one the application object
 * this factory was constructed with.
 */
package com.melrilio.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melrilio.app.ui.main.MainViewModel

internal class MainViewModelFactory(private val app: MelriLioApp) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes for MainViewModel or any of its supertypes, such as ViewModel itself; any other
        // class throws IllegalArgumentException.
        require(modelClass.isAssignableFrom(MainViewModel::class.java)) {
            "Unknown ViewModel class"
        }
        return MainViewModel(app) as T
    }
}
