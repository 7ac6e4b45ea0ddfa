/*
 * Emits one ButtonStyleRow per ButtonStyle entry, in declaration order. The row equal to the
 * current style is marked selected, and a click hands that row's style to the callback.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cn.mimetra.clashclient.ui.theme.ButtonStyle

class ButtonStyleSectionContent(
    private val buttonStyle: ButtonStyle,
    private val onButtonStyleSelect: (ButtonStyle) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ButtonStyle.entries.forEach { style ->
            ButtonStyleRow(
                style = style,
                selected = buttonStyle == style,
                onClick = { onButtonStyleSelect(style) },
            )
        }
    }
}
