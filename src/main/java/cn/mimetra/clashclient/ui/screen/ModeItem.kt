/*
 * Places the theme mode picker in a labeled SectionCard as a single lazy-list item, and passes the
 * current mode and select callback down to ModeSectionContent.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.mimetra.clashclient.core.ThemeMode

class ModeItem(
    private val mode: ThemeMode,
    private val onModeSelect: (ThemeMode) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionCard(label = "外观基调") { with(ModeSectionContent(mode, onModeSelect)) { invoke() } }
    }
}
