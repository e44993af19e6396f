/*
 * Verifies the current password against the stored hash. On a mismatch it records an error;
 * otherwise it saves a hash of the new password.
 */
package com.melrilio.app.ui.main

import com.melrilio.app.util.PasswordUtils
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.changePasswordAction(currentPassword: String, stored: String, newPassword: String) {
    if (!PasswordUtils.verify(currentPassword, stored)) {
        _uiState.update { it.copy(passwordError = "Current password is incorrect.") }
        return
    }
    repository.setPasswordHash(PasswordUtils.hash(newPassword))
    // The error is cleared only after the new hash has been written.
    _uiState.update { it.copy(passwordError = null) }
}
