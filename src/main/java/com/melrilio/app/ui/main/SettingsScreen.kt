/*
 * Renders the settings list from MainUiState in three parts: a master unblock card, a night-block
 * switch, and the Extremely Distracting (ED) app list. The ED list has locked built-in rows,
 * removable user-added rows and a searchable list of apps to add. The screen keeps no app data of
 * its own: every change goes out through the callbacks, and what is shown changes only when the
 * next uiState arrives. Local state is limited to the search query, the app waiting for removal
 * and the master card's slider and confirm flag. Activating master unblock, and removing a
 * user-added ED app while master unblock is off, both pass through CommitmentConfirmDialog first.
 */
package com.melrilio.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrilio.app.data.ED_NIGHT_BLOCK_END_HOUR
import com.melrilio.app.data.ED_NIGHT_BLOCK_START_HOUR
import com.melrilio.app.ui.components.CommitmentConfirmDialog

/**
 * The three app lists are rebuilt on every recomposition from uiState.blockableApps and the
 * current query, so they never go stale against the state passed in.
 */
@Composable
fun SettingsScreen(
    uiState: MainUiState,
    onNightBlockChange: (Boolean) -> Unit,
    onAddExtremelyDistracting: (String) -> Unit,
    onRemoveExtremelyDistracting: (String) -> Unit,
    onActivateMasterUnblock: (Int) -> Unit,
    onCancelMasterUnblock: () -> Unit,
) {
    // The query uses rememberSaveable, so it survives configuration changes. The pending removal
    // uses plain remember, so an open removal dialog is not restored after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // Non-null → a commitment dialog is open for this app (remove from ED list).
    var pendingEdRemove by remember { mutableStateOf<BlockableApp?>(null) }

    // This list holds both built-in and user-added ED apps. Only userEdApps narrows it to the apps
    // the user added, which are the ones that can be removed.
    val edApps = uiState.blockableApps.filter { it.isExtremelyDistracting }
    val userEdApps = edApps.filterNot { it.isBuiltInExtremelyDistracting }
    // Apps already marked ED are never offered for adding again, whatever the query.
    val otherApps = uiState.blockableApps
        .filterNot { it.isExtremelyDistracting }
        .filter {
            // A blank query (empty or only spaces) keeps every app. Otherwise the match is
            // case-insensitive on the label or the package name, so "tube" matches a label
            // "YouTube".
            query.isBlank() ||
                it.label.contains(query, ignoreCase = true) ||
                it.packageName.contains(query, ignoreCase = true)
        }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The master card's slider and confirm flag are declared inside this item, so they belong
        // to this list item rather than to the whole screen.
        item {
            // ── Master Unblock ──
            val isActive = uiState.preferences.isMasterUnblockActive()
            val remainingDay = uiState.preferences.getRemainingMasterUnblockMinutesToday()
            // The default of 10 equals the minimum duration. The stored value is clamped again
            // before it is displayed or sent, so an out-of-range value never reaches the callback.
            var masterSlider by rememberSaveable { mutableIntStateOf(10) }
            var showMasterConfirm by remember { mutableStateOf(false) }

            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isActive) {
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.90f)
                    } else {
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
                    },
                ),
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Master Unblocker", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    
                    if (isActive) {
                        // The expiry is a millisecond timestamp. Because the current time is not
                        // Compose state, this countdown text refreshes only when this item
                        // recomposes for some other reason.
                        val remainingSec = (uiState.preferences.masterUnblockExpiresAt - System.currentTimeMillis()) / 1000L
                        // Rounds up to whole minutes and never goes negative. For example, 61 s
                        // gives (61+59)/60 = 2, and an expiry already past gives 0.
                        val remainingMin = (remainingSec.coerceAtLeast(0L) + 59) / 60
                        Text(
                            "Active! All limits and app blocking are temporarily removed.\nExpires in ~${remainingMin}m.",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        OutlinedButton(onClick = onCancelMasterUnblock, modifier = Modifier.fillMaxWidth()) {
                            Text("Revoke Early & Re-lock Apps")
                        }
                    } else {
                        Text(
                            text = "Temporarily lift all limits and app blocking (10 to 60 minutes, max 1 hour per day).",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        
                        // The shortest activation is 10 minutes, so with less budget left the
                        // slider and button are hidden. For example, 7 minutes left shows only
                        // this message.
                        if (remainingDay < 10) {
                            Text(
                                "Daily allowance used up for today (${remainingDay} minutes left). Available again tomorrow.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // This branch runs only when remainingDay is at least 10, so maxToday
                            // is the remaining budget capped at 60. currentVal pulls a stale
                            // slider value into range: a slider at 40 with 25 minutes left shows
                            // 25.
                            val maxToday = remainingDay.coerceIn(10, 60)
                            val currentVal = masterSlider.coerceIn(10, maxToday)
                            
                            Text(
                                "Duration: ${currentVal} minutes (Daily budget left: ${remainingDay}m)",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            
                            Slider(
                                value = currentVal.toFloat(),
                                onValueChange = { masterSlider = it.toInt().coerceIn(10, maxToday) },
                                valueRange = 10f..maxToday.toFloat(),
                                steps = if (maxToday > 10) ((maxToday - 10) / 5 - 1).coerceAtLeast(0) else 0,
                            )
                            
                            Button(
                                onClick = { showMasterConfirm = true },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                            ) {
                                Text("Activate ($currentVal min)")
                            }
                        }
                    }
                }
            }
            
            // currentVal is scoped to the else branch above, so the dialog repeats the same clamp
            // to get the minutes it shows and sends. The dialog closes only after the callback has
            // been called.
            if (showMasterConfirm) {
                val currentMasterSlider = masterSlider.coerceIn(10, remainingDay.coerceIn(10, 60))
                CommitmentConfirmDialog(
                    title = "Activate Master Unblock",
                    detail = "All app limits, timers, and night blocking will be removed for $currentMasterSlider minutes.",
                    onDismiss = { showMasterConfirm = false },
                    onConfirm = {
                        onActivateMasterUnblock(currentMasterSlider)
                        showMasterConfirm = false
                    },
                )
            }
        }
        item {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Night block for ED apps", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Completely block all Extremely Distracting Apps from " + formatHour(ED_NIGHT_BLOCK_START_HOUR) + " to " + formatHour(ED_NIGHT_BLOCK_END_HOUR) + " every day.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch shows the stored preference, and toggling it only calls
                    // onNightBlockChange. The switch moves once uiState reflects the change.
                    Switch(
                        checked = uiState.preferences.nightBlockEdApps,
                        onCheckedChange = onNightBlockChange,
                    )
                }
            }
        }
        item {
            Text(
                "Extremely Distracting Apps",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "YouTube, social media, and other ED apps. Limit is fixed at 60 min/day. Changing it needs 2 ways to count — or wait until midnight. The ability to shorten the limit always stays available, and removing an app from the list will allow its limit to be changed.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Built-in ED apps are always shown locked, with a no-op action, so they cannot be removed
        // here. The key prefixes in each section keep LazyColumn keys distinct, because LazyColumn
        // requires unique keys.
        val builtInEdApps = uiState.blockableApps.filter { it.isBuiltInExtremelyDistracting }
        items(
            builtInEdApps,
            key = { "builtin-" + it.packageName },
        ) { app ->
            EdListRow(
                app = app,
                locked = true,
                actionLabel = "Locked",
                onAction = {},
            )
        }

        // The "Added by you" header and its rows appear only when the user has added at least one
        // ED app.
        if (userEdApps.isNotEmpty()) {
            item {
                Text(
                    "Added by you",
                    modifier = Modifier.padding(top = 8.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            items(
                userEdApps,
                key = { "user-ed-" + it.packageName },
            ) { app ->
                EdListRow(
                    app = app,
                    locked = false,
                    actionLabel = "Remove",
                    onAction = {
                        if (uiState.preferences.isMasterUnblockActive()) {
                            onRemoveExtremelyDistracting(app.packageName)
                        } else {
                            // Setting this opens the removal dialog, which is drawn after the
                            // LazyColumn.
                            pendingEdRemove = app
                        }
                    },
                )
            }
        }
        item {
            Text(
                "Add an app",
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search apps") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
            )
        }
        // When nothing is left to add, the message depends on the query. A blank query means every
        // listed app is already ED; otherwise the search simply matched nothing.
        if (otherApps.isEmpty()) {
            item {
                Text(
                    if (query.isBlank()) "Every listed app is already Extremely Distracting."
                    else "No matching apps.",
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            items(
                otherApps,
                key = { "addable-" + it.packageName },
            ) { app ->
                EdListRow(
                    app = app,
                    locked = false,
                    actionLabel = "Add",
                    onAction = { onAddExtremelyDistracting(app.packageName) },
                    addStyle = true,
                )
            }
        }
    }

    // This dialog is drawn outside the LazyColumn, so it stays open even if the row that opened it
    // scrolls out of composition. Confirm removes the app and then clears the pending state;
    // dismiss only clears it.
    pendingEdRemove?.let { app ->
        CommitmentConfirmDialog(
            title = "Remove ${app.label} from ED list",
            detail = "Removing this app from Extremely Distracting apps will allow its daily limit to be changed or removed.",
            onDismiss = { pendingEdRemove = null },
            onConfirm = {
                onRemoveExtremelyDistracting(app.packageName)
                pendingEdRemove = null
            },
        )
    }
}

/**
 * Draws one app row with its label cut to a single ellipsized line. A locked row shows a lock icon
 * and the action label as plain text, with no button. An unlocked row shows a filled button when
 * addStyle is true and an outlined button otherwise, and either button calls onAction.
 */
@Composable
private fun EdListRow(
    app: BlockableApp,
    locked: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    addStyle: Boolean = false,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    app.label,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (locked) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    )
                    Text(
                        text = "  " + actionLabel,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            } else {
                when {
                    addStyle -> Button(onClick = onAction, shape = RoundedCornerShape(10.dp)) {
                        Text(actionLabel)
                    }
                    else -> OutlinedButton(onClick = onAction, shape = RoundedCornerShape(10.dp)) {
                        Text(actionLabel)
                    }
                }
            }
        }
    }
}

/** Format an hour 0–23 as a 12-hour label, e.g. 22 → "10:00 PM". */
private fun formatHour(h: Int): String {
    // Hours below 12 are AM. The when block maps 0 to "12:00 AM", 12 to "12:00 PM", 13 to "1:00
    // PM" and 9 to "9:00 AM".
    val amPm = if (h < 12) "AM" else "PM"
    val h12 = when {
        h == 0 -> 12   // midnight
        h == 12 -> 12  // noon
        h > 12 -> h - 12
        else -> h
    }
    return "$h12:00 $amPm"
}
