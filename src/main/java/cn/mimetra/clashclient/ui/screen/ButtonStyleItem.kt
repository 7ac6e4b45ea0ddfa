/*
 * Wraps the button-style choice as a lazy-list item by running a ButtonStyleSectionContent, built
 * from the current style and selection callback, inside a SectionCard.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.mimetra.clashclient.ui.theme.ButtonStyle

class ButtonStyleItem(
    private val buttonStyle: ButtonStyle,
    private val onButtonStyleSelect: (ButtonStyle) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard(label = "按钮风格") {
            // Renders the section rows inside the card's column scope
            with(
                ButtonStyleSectionContent(
                    buttonStyle = buttonStyle,
                    onButtonStyleSelect = onButtonStyleSelect,
                )
            ) { invoke() }
        }
    }
}
