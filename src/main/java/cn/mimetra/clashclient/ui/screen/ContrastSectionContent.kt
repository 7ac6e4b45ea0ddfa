/*
 * Lists every ContrastLevel entry as a ChoiceRow with its label and hint. The row equal to the
 * current level is marked selected, and a click passes that level to onContrastSelect.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cn.mimetra.clashclient.ui.theme.ContrastLevel

class ContrastSectionContent(
    private val contrast: ContrastLevel,
    private val onContrastSelect: (ContrastLevel) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ContrastLevel.entries.forEach { level ->
            ChoiceRow(
                label = level.label,
                selected = contrast == level,
                description = level.hint, modifier = Modifier.testTag(contrastTag(level)),
                onClick = { onContrastSelect(level) },
            )
        }
    }
}
