package com.melrilio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun CreatePasswordScreen(
    passwordError: String?,
    onCreate: (String) -> Unit,
) {
    PasswordForm(
        title = "Create a password",
        detail = "It guards your limits and blocks from quick changes. Use at least 4 characters.",
        actionLabel = "Create password",
        passwordError = passwordError,
        onSubmit = onCreate,
    )
}

@Composable
fun UnlockScreen(
    passwordError: String?,
    onUnlock: (String) -> Unit,
) {
    PasswordForm(
        title = "Welcome back",
        detail = "Enter your password to change your limits and blocks.",
        actionLabel = "Unlock",
        passwordError = passwordError,
        onSubmit = onUnlock,
    )
}

/** One hidden password field and its button; the error shows below the field when not null. */
@Composable
private fun PasswordForm(
    title: String,
    detail: String,
    actionLabel: String,
    passwordError: String?,
    onSubmit: (String) -> Unit,
) {
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = detail,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            isError = passwordError != null,
        )
        if (passwordError != null) {
            Text(text = passwordError, color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = { onSubmit(password) }, modifier = Modifier.fillMaxWidth()) {
            Text(text = actionLabel)
        }
    }
}
