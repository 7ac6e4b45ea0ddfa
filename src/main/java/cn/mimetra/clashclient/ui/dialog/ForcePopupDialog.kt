package cn.mimetra.clashclient.ui.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpTheme

import kotlinx.coroutines.delay

/**
 * Modal that cannot be closed until closeDelaySeconds have passed. After that, only the button or a
 * back press closes it, never a tap outside.
 */
@Composable
fun ForcePopupDialog(
    title: String,
    closeDelaySeconds: Int,
    onClose: () -> Unit,
    body: @Composable () -> Unit,
) {
    // Keyed on title, so a new title restarts the countdown; a changed closeDelaySeconds under the
    // same title does not. Negative values become 0, so the dialog can be closed at once.
    val remaining = remember(title) { mutableIntStateOf(closeDelaySeconds.coerceAtLeast(0)) }
    // Count down once per second until the dialog may be closed.
    LaunchedEffect(title) {
        while (remaining.intValue > 0) {
            delay(1_000)
            remaining.intValue -= 1
        }
    }
    // Read again on every tick, so the button and back press unlock together when the count
    // reaches 0.
    val canClose = remaining.intValue <= 0
    Dialog(
        onDismissRequest = { if (canClose) onClose() },
        properties = DialogProperties(
            dismissOnBackPress = canClose,
            dismissOnClickOutside = false,
        ),
    ) {
        CncpTheme {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text(text = title, style = MaterialTheme.typography.titleLarge)
                    Spacer(modifier = Modifier.height(16.dp))
                    body()
                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = onClose,
                        enabled = canClose,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // With closeDelaySeconds = 5 the waiting label shows 5, 4, 3, 2, 1, then the
                        // close label.
                        Text(
                            if (canClose) appText(R.string.popup_close)
                            else appText(R.string.popup_close_waiting, remaining.intValue)
                        )
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun ForcePopupDialogPreview() {
    ForcePopupDialog(
        title = "维护通知",
        closeDelaySeconds = 5,
        onClose = {},
        body = { Text("系统维护中，请稍后再试。") },
    )
}

@Preview(showBackground = true)
@Composable
private fun ForcePopupDialogImmediatePreview() {
    ForcePopupDialog(
        title = "服务条款更新",
        closeDelaySeconds = 0,
        onClose = {},
        body = { Text("服务条款有更新。") },
    )
}
