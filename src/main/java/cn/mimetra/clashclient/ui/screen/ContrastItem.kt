/*
 * Wraps the contrast choice as a lazy-list item, forwarding the current level and the selection
 * callback to ContrastSectionContent inside a SectionCard.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.mimetra.clashclient.ui.theme.ContrastLevel

class ContrastItem(
    private val contrast: ContrastLevel,
    private val onContrastSelect: (ContrastLevel) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard(label = "对比度") {
            // Renders the section rows inside the card's column scope
            with(ContrastSectionContent(contrast = contrast, onContrastSelect = onContrastSelect)) { invoke() }
        }
    }
}
