/*
 * Shows a Material 3 alert dialog with a title and two text buttons, and holds no state of its
 * own. It stays on screen for as long as the caller keeps composing it, so each callback has to
 * clear the caller's flag that shows it.
 */
package com.alletix.ubgitea.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alletix.ubgitea.R

/** Asks before leaving the app; [onConfirm] leaves, [onDismiss] stays. */
@Composable
fun ExitConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The stay button and a dismiss request, such as a tap outside or the back gesture, both call
    // onDismiss, so every way out other than the confirm button behaves the same.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.shell_exit_title)) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.shell_exit_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.shell_exit_stay)) }
        },
    )
}
