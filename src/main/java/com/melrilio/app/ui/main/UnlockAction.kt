/*
 * A correct password unlocks the UI and clears the error; a wrong one records an error.
 */
package com.melrilio.app.ui.main

import com.melrilio.app.util.PasswordUtils
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.unlockAction(password: String, stored: String) {
    if (PasswordUtils.verify(password, stored)) {
        // The rehash happens only after a successful verify, the only time the plain password is
        // known.
        if (PasswordUtils.needsRehash(stored)) repository.setPasswordHash(PasswordUtils.hash(password))
        _uiState.update { it.copy(isUnlocked = true, passwordError = null) }
    } else {
        _uiState.update { it.copy(passwordError = "Incorrect password.") }
    }
}
