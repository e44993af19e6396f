package com.melrilio.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrilio.app.util.CommitmentPhrase

/**
 * Asks the user to type every commitment phrase; confirm stays disabled until all of them match.
 */
@Composable
fun CommitmentConfirmDialog(
    title: String,
    detail: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val inputs = remember { mutableStateListOf(*Array(CommitmentPhrase.PHRASES.size) { "" }) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(detail, style = MaterialTheme.typography.bodyMedium)
                Text("Type each sentence to confirm:", style = MaterialTheme.typography.bodySmall)
                CommitmentPhrase.PHRASES.forEachIndexed { index, phrase ->
                    OutlinedTextField(
                        value = inputs[index],
                        onValueChange = { inputs[index] = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(phrase) },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = CommitmentPhrase.matchesAll(inputs)) {
                Text("Confirm")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
    )
}
