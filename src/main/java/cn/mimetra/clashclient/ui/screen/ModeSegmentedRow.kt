/*
 * Builds one segmented button per ThemeMode entry, in declaration order, and marks the entry equal
 * to the current mode as selected. A click only reports its mode through onModeSelect, and the
 * highlight moves once the caller supplies the new mode.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cn.mimetra.clashclient.core.ThemeMode

class ModeSegmentedRow(
    private val mode: ThemeMode,
    private val onModeSelect: (ThemeMode) -> Unit,
) {

    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        ThemeMode.entries.forEachIndexed { index, option ->
            SegmentedButton(
                selected = mode == option,
                onClick = { onModeSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = ThemeMode.entries.size,
                ),
                modifier = Modifier
                    .weight(1f)
                    .testTag(themeModeTag(option)),
                icon = {},
                label = { ModeLabelContent(option)() },
            )
        }
    }
}
