/*
 * Shows a scrollable onboarding screen that lists permission statuses as cards and gates a
 * Continue button on all of them being granted. The screen keeps no state of its own: the caller
 * passes the current statuses and recomposes it when they change. Each card's "Open settings"
 * button passes that card's permission type back through onOpenPermission. A "Sign out" button
 * appears only when an onBack callback is supplied.
 */
package com.melrilio.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrilio.app.util.PermissionStatus
import com.melrilio.app.util.PermissionType

/**
 * Callers are expected to refresh permissionStatuses after returning from settings, since nothing
 * here re-checks permissions.
 */
@Composable
fun OnboardingScreen(
    permissionStatuses: List<PermissionStatus>,
    onOpenPermission: (PermissionType) -> Unit,
    onContinue: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // The isNotEmpty check keeps an empty list from counting as all granted, because all() on an
    // empty list is true. For example, three statuses with one not granted gives false, and so
    // does an empty list.
    val allGranted = permissionStatuses.isNotEmpty() && permissionStatuses.all { it.isGranted }

    // Padding is applied after verticalScroll, so the 24dp inset sits inside the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) lets the title take the remaining width, which keeps the optional
            // sign-out button at the trailing edge.
            Text(
                text = "Welcome to LongTerm",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )

            // A null onBack omits the button entirely rather than showing a disabled one.
            if (onBack != null) {
                TextButton(onClick = onBack) {
                    Text(text = "Sign out")
                }
            }
        }
        Text(
            text = "Grant the permissions below to enable on-device app blocking, YouTube Shorts detection, and daily app limits.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        )

        // Cards appear in list order, and each onGrant lambda captures its own status.type, so a
        // tap reports the matching permission.
        permissionStatuses.forEach { status ->
            PermissionCard(
                status = status,
                onGrant = { onOpenPermission(status.type) },
            )
        }

        Spacer(Modifier.height(8.dp))

        // Both the enabled state and the label follow allGranted, so the button is disabled and
        // shows a prompt until every listed permission is granted.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = allGranted,
        ) {
            Text(text = if (allGranted) "Continue" else "Grant all permissions to continue")
        }
    }
}

@Composable
private fun PermissionCard(
    status: PermissionStatus,
    onGrant: () -> Unit,
) {
    // A surface color at 85% alpha, used as the card background.
    val tint = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = tint),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = status.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The badge text and its color both come from isGranted: primary for granted,
                // error for required.
                val badgeText = if (status.isGranted) "Granted" else "Required"
                Text(
                    text = badgeText,
                    color = if (status.isGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }

            Spacer(Modifier.height(8.dp))
            Text(
                text = status.description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            )

            // Granted cards show no action button, which leaves only their title, badge and
            // description.
            if (!status.isGranted) {
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onGrant,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = "Open settings")
                }
            }
        }
    }
}
