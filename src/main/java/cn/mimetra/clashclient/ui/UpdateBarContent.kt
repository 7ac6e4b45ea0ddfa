package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.screen.UpdateBar

internal class UpdateBarContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val state = activity.updateBarState.value
        // Remembered per activity so that recompositions reuse one callback.
        val onDownload = remember(activity) { { activity.openDownloadPage() } }
        UpdateBar(
            state = state,
            onDownload = onDownload,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
