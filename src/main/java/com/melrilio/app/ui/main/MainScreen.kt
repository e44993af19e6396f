package com.melrilio.app.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

private val TABS = listOf("Apps", "Texts", "Focus", "Account")

/** The app's page once unlocked: the app list, the texts and background, SettingsScreen and the account. */
@Composable
fun MainScreen(
    uiState: MainUiState,
    onToggleAppBlock: (String, Boolean) -> Unit,
    onUpdateAppLimit: (String, Int) -> Unit,
    onRemoveAppLimit: (String) -> Unit,
    onSaveReminder: (String) -> Unit,
    onSaveTimeLimitMessage: (String) -> Unit,
    onSaveEdTimeLimitMessage: (String) -> Unit,
    onSaveShortsMessage: (String) -> Unit,
    onSaveNightBlockMessage: (String) -> Unit,
    onSaveNoticeTitle: (String) -> Unit,
    onSaveMotto: (String) -> Unit,
    onSaveBackground: (String) -> Unit,
    onRefreshPermissions: () -> Unit,
    onOpenOnboarding: () -> Unit,
    onLock: () -> Unit,
    onChangePassword: (String, String) -> Unit,
    onClearPasswordError: () -> Unit,
    onToggleNightBlockEd: (Boolean) -> Unit,
    onAddEdApp: (String) -> Unit,
    onRemoveEdApp: (String) -> Unit,
    onActivateMasterUnblock: (Int) -> Unit,
    onCancelMasterUnblock: () -> Unit,
    onResetAppUsage: (String) -> Unit,
) {
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("MelriLio", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    uiState.preferences.motto,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            }
            TextButton(onClick = onLock) { Text("Lock") }
        }
        TabRow(selectedTabIndex = tab) {
            TABS.forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        when (tab) {
            0 -> AppList(uiState.blockableApps, onToggleAppBlock, onUpdateAppLimit, onRemoveAppLimit, onResetAppUsage)
            1 -> TextsTab(
                uiState = uiState,
                onSaveReminder = onSaveReminder,
                onSaveTimeLimitMessage = onSaveTimeLimitMessage,
                onSaveEdTimeLimitMessage = onSaveEdTimeLimitMessage,
                onSaveShortsMessage = onSaveShortsMessage,
                onSaveNightBlockMessage = onSaveNightBlockMessage,
                onSaveNoticeTitle = onSaveNoticeTitle,
                onSaveMotto = onSaveMotto,
                onSaveBackground = onSaveBackground,
            )
            2 -> SettingsScreen(
                uiState = uiState,
                onNightBlockChange = onToggleNightBlockEd,
                onAddExtremelyDistracting = onAddEdApp,
                onRemoveExtremelyDistracting = onRemoveEdApp,
                onActivateMasterUnblock = onActivateMasterUnblock,
                onCancelMasterUnblock = onCancelMasterUnblock,
            )
            else -> AccountTab(uiState, onRefreshPermissions, onOpenOnboarding, onChangePassword, onClearPasswordError)
        }
    }
}

@Composable
private fun AppList(
    apps: List<BlockableApp>,
    onToggleAppBlock: (String, Boolean) -> Unit,
    onUpdateAppLimit: (String, Int) -> Unit,
    onRemoveAppLimit: (String) -> Unit,
    onResetAppUsage: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(apps, key = { it.packageName }) { app ->
            AppRow(app, onToggleAppBlock, onUpdateAppLimit, onRemoveAppLimit, onResetAppUsage)
        }
    }
}

@Composable
private fun AppRow(
    app: BlockableApp,
    onToggleAppBlock: (String, Boolean) -> Unit,
    onUpdateAppLimit: (String, Int) -> Unit,
    onRemoveAppLimit: (String) -> Unit,
    onResetAppUsage: (String) -> Unit,
) {
    var minutes by rememberSaveable(app.packageName) { mutableStateOf("") }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("app:" + app.packageName),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(app.label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = when {
                            app.isTimerExpired -> "Time is up for today"
                            app.hasTimer -> "${app.displayedUsageSeconds / 60} of ${app.timerMinutes} min used today"
                            app.isBlocked -> "Blocked"
                            else -> "No limit"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (app.isTimerExpired) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                }
                Switch(checked = app.isBlocked, onCheckedChange = { onToggleAppBlock(app.packageName, it) })
            }
            if (app.isTimerExpired) {
                OutlinedButton(onClick = { onResetAppUsage(app.packageName) }) { Text("Reset usage") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = minutes,
                        onValueChange = { text -> minutes = text.filter { it.isDigit() }.take(3) },
                        modifier = Modifier.width(96.dp),
                        label = { Text("Minutes") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    TextButton(
                        onClick = { minutes.toIntOrNull()?.let { onUpdateAppLimit(app.packageName, it) } },
                    ) { Text("Set limit") }
                    // Timers on extremely distracting apps cannot be removed.
                    if (app.hasTimer && !app.isExtremelyDistracting) {
                        TextButton(onClick = { onRemoveAppLimit(app.packageName) }) { Text("Remove limit") }
                    }
                }
            }
        }
    }
}

@Composable
private fun TextsTab(
    uiState: MainUiState,
    onSaveReminder: (String) -> Unit,
    onSaveTimeLimitMessage: (String) -> Unit,
    onSaveEdTimeLimitMessage: (String) -> Unit,
    onSaveShortsMessage: (String) -> Unit,
    onSaveNightBlockMessage: (String) -> Unit,
    onSaveNoticeTitle: (String) -> Unit,
    onSaveMotto: (String) -> Unit,
    onSaveBackground: (String) -> Unit,
) {
    val prefs = uiState.preferences
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onSaveBackground(it.toString()) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SavableText("Blocked app reminder", prefs.reminderText, onSaveReminder)
        SavableText("Time limit message", prefs.timerLimitMessage, onSaveTimeLimitMessage)
        SavableText("Extremely distracting limit message", prefs.extremelyDistractingLimitMessage, onSaveEdTimeLimitMessage)
        SavableText("Shorts message", prefs.shortsBlockedMessage, onSaveShortsMessage)
        SavableText("Night block message", prefs.nightBlockMessage, onSaveNightBlockMessage)
        SavableText("Time notice title", prefs.timeNoticeTitle, onSaveNoticeTitle)
        SavableText("Motto", prefs.motto, onSaveMotto)

        Text("Overlay background", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            if (prefs.backgroundImageUri.isBlank()) "No image" else "Image set",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { pickImage.launch("image/*") }) { Text("Choose image") }
            if (prefs.backgroundImageUri.isNotBlank()) {
                OutlinedButton(onClick = { onSaveBackground("") }) { Text("Clear image") }
            }
        }
    }
}

/** A text field that starts from the stored value and saves on its button. */
@Composable
private fun SavableText(label: String, stored: String, onSave: (String) -> Unit) {
    var text by rememberSaveable(stored) { mutableStateOf(stored) }
    Column(Modifier.testTag("text:$label"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
        )
        TextButton(onClick = { onSave(text) }, enabled = text != stored) { Text("Save") }
    }
}

@Composable
private fun AccountTab(
    uiState: MainUiState,
    onRefreshPermissions: () -> Unit,
    onOpenOnboarding: () -> Unit,
    onChangePassword: (String, String) -> Unit,
    onClearPasswordError: () -> Unit,
) {
    var showChangePassword by remember { mutableStateOf(false) }
    val missing = uiState.permissionStatuses.filterNot { it.isGranted }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Permissions", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            if (missing.isEmpty()) "All permissions granted"
            else "Missing: " + missing.joinToString { it.title },
            style = MaterialTheme.typography.bodySmall,
            color = if (missing.isEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )
        OutlinedButton(onClick = onRefreshPermissions, modifier = Modifier.fillMaxWidth()) { Text("Refresh permissions") }
        OutlinedButton(onClick = onOpenOnboarding, modifier = Modifier.fillMaxWidth()) { Text("Open onboarding") }
        Text("Password", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Button(onClick = { showChangePassword = true }, modifier = Modifier.fillMaxWidth()) { Text("Change password") }
    }

    if (showChangePassword) {
        ChangePasswordDialog(
            uiState = uiState,
            onChangePassword = onChangePassword,
            onDismiss = {
                onClearPasswordError()
                showChangePassword = false
            },
        )
    }
}

@Composable
private fun ChangePasswordDialog(
    uiState: MainUiState,
    onChangePassword: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    // The hash stored when the change was asked for; once the stored hash differs, the change is done.
    var hashAtSubmit by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(uiState.preferences.passwordHash) {
        if (hashAtSubmit != null && hashAtSubmit != uiState.preferences.passwordHash) onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Change password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = current,
                    onValueChange = { current = it },
                    label = { Text("Current password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(
                    value = new,
                    onValueChange = { new = it },
                    label = { Text("New password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                uiState.passwordError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                hashAtSubmit = uiState.preferences.passwordHash
                onChangePassword(current, new)
            }) { Text("Change") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
