/*
 * Wraps the colour-style choice as a lazy-list item. The key colour, contrast level, palette style
 * and palette callback are forwarded unchanged to ColorStyleSectionContent, which is rendered
 * inside a SectionCard.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle

class ColorStyleItem(
    private val keyColor: Int,
    private val contrast: ContrastLevel,
    private val paletteStyle: PaletteStyle,
    private val onPaletteStyleSelect: (PaletteStyle) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard(label = "色彩风格") {
            // Renders the section rows inside the card's column scope
            with(ColorStyleSectionContent(keyColor, contrast, paletteStyle, onPaletteStyleSelect)) { invoke() }
        }
    }
}
