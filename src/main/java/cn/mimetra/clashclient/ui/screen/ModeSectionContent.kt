/*
 * Lays out the theme mode choices as a full-width single-choice segmented row, filled by
 * ModeSegmentedRow. It runs as a ColumnScope extension, so it must be called inside a column, such
 * as SectionCard's content.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.mimetra.clashclient.core.ThemeMode

class ModeSectionContent(
    private val mode: ThemeMode,
    private val onModeSelect: (ThemeMode) -> Unit,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // No selection is stored here; the highlighted segment always follows the mode passed in.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
            content = { with(ModeSegmentedRow(mode = mode, onModeSelect = onModeSelect)) { invoke() } },
        )
    }
}
