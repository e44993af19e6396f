/*
 * Chooses which screen to show from MainViewModel's UI state, checked in a fixed order: a loading
 * spinner, then password creation, then unlock, then onboarding, then the main screen. Each check
 * returns early, so an earlier flag always wins over a later one. For example, with isUnlocked
 * false and showOnboarding true, UnlockScreen is shown. Screen callbacks are method references
 * into the view model, while opening permissions and binding are passed in by the host.
 */
package com.melrilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrilio.app.ui.auth.CreatePasswordScreen
import com.melrilio.app.ui.auth.UnlockScreen
import com.melrilio.app.ui.main.MainScreen
import com.melrilio.app.ui.main.MainViewModel
import com.melrilio.app.ui.onboarding.OnboardingScreen
import com.melrilio.app.util.PermissionType
import kotlinx.coroutines.Dispatchers

/**
 * The default viewModel() returns the instance held by the nearest ViewModelStoreOwner, so
 * recompositions keep using the same MainViewModel.
 */
@Composable
fun AppRoot(
    viewModel: MainViewModel = viewModel(), 
    onOpenPermission: (PermissionType) -> Unit,
    onBind: () -> Unit
) {
    // Runs once when AppRoot enters the composition
    DisposableEffect(Unit) {
        // The key Unit never changes, so recomposition does not call onBind again; it runs again
        // only if AppRoot leaves and re-enters the composition.
        onBind()
        // Nothing is undone on dispose, so whatever onBind starts stays in effect after AppRoot
        // leaves the composition.
        onDispose { }
    }

    // Collection pauses while the lifecycle is below STARTED, so the state can lag until the
    // screen is visible again. It runs on the main thread, though the password actions update the
    // state on Dispatchers.Default.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle(context = Dispatchers.Main.immediate)

    // This check comes first so no other flag decides a screen until the state reports ready.
    if (!uiState.isReady) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Because this check comes before the lock check, a missing password shows the creation screen
    // even if isUnlocked is true.
    if (!uiState.hasPassword) {
        CreatePasswordScreen(
            passwordError = uiState.passwordError,
            onCreate = viewModel::createPassword
        )
        return
    }

    if (!uiState.isUnlocked) {
        UnlockScreen(
            passwordError = uiState.passwordError,
            onUnlock = viewModel::unlock
        )
        return
    }

    // When onboarding was never completed, onBack is null, so the user can only leave through
    // onContinue; after completion, back calls hideOnboarding.
    if (uiState.showOnboarding) {
        OnboardingScreen(
            permissionStatuses = uiState.permissionStatuses,
            onOpenPermission = onOpenPermission,
            onContinue = viewModel::completeOnboarding,
            onBack = if (uiState.onboardingCompleted) viewModel::hideOnboarding else null
        )
        return
    }

    // Reached only when the state is ready, a password exists, the app is unlocked and onboarding
    // is hidden.
    MainScreen(
        uiState = uiState,
        onToggleAppBlock = viewModel::toggleBlockedPackage,
        onUpdateAppLimit = viewModel::setAppTimerLimit,
        onRemoveAppLimit = viewModel::removeAppTimer,
        onSaveReminder = viewModel::setReminderText,
        onSaveTimeLimitMessage = viewModel::setTimerLimitMessage,
        onSaveEdTimeLimitMessage = viewModel::setExtremelyDistractingLimitMessage,
        onSaveShortsMessage = viewModel::setShortsBlockedMessage,
        onSaveNightBlockMessage = viewModel::setNightBlockMessage,
        onSaveNoticeTitle = viewModel::setTimeNoticeTitle,
        onSaveMotto = viewModel::setMotto,
        onSaveBackground = viewModel::setBackgroundImageUri,
        onRefreshPermissions = viewModel::refreshPermissions,
        onOpenOnboarding = viewModel::showOnboarding,
        onLock = viewModel::lock,
        onChangePassword = viewModel::changePassword,
        onClearPasswordError = viewModel::clearPasswordError,
        onToggleNightBlockEd = viewModel::setNightBlockEdApps,
        onAddEdApp = viewModel::addExtremelyDistractingApp,
        onRemoveEdApp = viewModel::removeExtremelyDistractingApp,
        onActivateMasterUnblock = viewModel::activateMasterUnblock,
        onCancelMasterUnblock = viewModel::cancelMasterUnblock,
        onResetAppUsage = viewModel::resetAppUsage
    )
}
