package com.melrilio.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.melrilio.app.data.AppPreferences
import com.melrilio.app.ui.AppRoot
import com.melrilio.app.ui.BetaExpiredScreen
import com.melrilio.app.ui.main.MainViewModel
import com.melrilio.app.ui.theme.MelriLioTheme
import com.melrilio.app.util.BetaExpiryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: MainViewModel

    /** Timestamp of last onStop — used to apply a grace period before auto-lock. */
    private var backgroundedAt: Long = 0L

    private companion object {
        /** How long the app must be backgrounded before it locks (30s). */
        const val LOCK_GRACE_PERIOD_MS = 30_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        // Reuses the existing MainViewModel when the activity is recreated after a configuration
        // change, so the factory runs only when none exists yet.
        val app = MelriLioApp.get(this)
        val factory = MainViewModelFactory(app)
        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)

        // Verify beta expiry once at startup.
        lifecycleScope.launch {
            BetaExpiryManager.syncAndVerifyExpiry(app.preferencesRepository)
        }

        setContent {
            // Until the flow emits, the default AppPreferences() decides between BetaExpiredScreen
            // and AppRoot. Collected on the main thread, so no composition state changes off it.
            val prefs by app.preferencesRepository.preferencesFlow.collectAsStateWithLifecycle(
                initialValue = AppPreferences(),
                context = Dispatchers.Main.immediate,
            )

            MelriLioTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (prefs.isBetaExpired()) {
                        BetaExpiredScreen()
                    } else {
                        AppRoot(
                            viewModel = viewModel,
                            onOpenPermission = { type ->
                                viewModel.openPermissionSettings(this@MainActivity, type)
                            },
                            onBind = { viewModel.bindContext(this@MainActivity) }
                        )
                    }
                }
            }
        }
    }

    /** Apply the grace period when the activity becomes visible again after backgrounding. */
    override fun onStart() {
        super.onStart()
        if (!::viewModel.isInitialized) return
        // Zero means no recorded background period, so the first start after launch never locks.
        // Example: stopped for 40,000 ms is at least 30,000, so it locks; 10,000 ms does not.
        if (backgroundedAt > 0L) {
            val elapsed = System.currentTimeMillis() - backgroundedAt
            if (elapsed >= LOCK_GRACE_PERIOD_MS) {
                viewModel.lock()
            }
            // Cleared so a later onStart with no onStop in between cannot lock again on the same
            // timestamp.
            backgroundedAt = 0L
        }
    }

    /** Record the time the activity went to background. */
    override fun onStop() {
        super.onStop()
        // A rotation or other configuration change is not backgrounding, so it must not start the
        // lock timer.
        if (!isChangingConfigurations) {
            backgroundedAt = System.currentTimeMillis()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::viewModel.isInitialized) {
            // Permissions may have changed in system settings while the activity was paused.
            viewModel.refreshPermissions()
        }
        // Re-verify expiry on every resume.
        val app = application as? MelriLioApp ?: return
        lifecycleScope.launch {
            BetaExpiryManager.syncAndVerifyExpiry(app.preferencesRepository)
        }
    }
}
