/*
 * Shows the display text for one ThemeMode, taken from modeLabel, as a single labelLarge line that
 * ends in an ellipsis when its segment is too narrow.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import cn.mimetra.clashclient.core.ThemeMode

class ModeLabelContent(
    private val option: ThemeMode,
) {

    @Composable
    operator fun invoke() {
        Text(
            text = modeLabel(option),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
