/*
 * Stacks one PaletteStyleRow per PaletteStyle entry in declaration order. Each row gets the same
 * key color and contrast, and a click reports that row's style through onPaletteStyleSelect.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle

class PaletteStyleContent(
    private val keyColor: Int,
    private val contrast: ContrastLevel,
    private val paletteStyle: PaletteStyle,
    private val onPaletteStyleSelect: (PaletteStyle) -> Unit,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        PaletteStyle.entries.forEach { style ->
            val selected = paletteStyle == style
            PaletteStyleRow(
                style = style,
                keyColor = keyColor,
                contrast = contrast,
                selected = selected,
                onClick = { onPaletteStyleSelect(style) },
            )
        }
    }
}
