/*
 * Holds the app's theme choices as Compose snapshot state, so composables that read a field
 * recompose when it changes. Fields can only be changed through this object's load and select
 * methods. Each select method stores its argument and returns it, so a caller can pass the new
 * value on, for example to save it. loadAll restores every field in one call.
 */
package cn.mimetra.clashclient.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.mimetra.clashclient.core.ThemeMode

/** Global mutable theme preference. */
object ThemePreference {
    var mode by mutableStateOf(ThemeMode.System)
        private set
    var cardStyle by mutableStateOf(CardStyle.Solid)
        private set
    var keyColor by mutableStateOf(0)
        private set
    var paletteStyle by mutableStateOf(PaletteStyle.default)
        private set
    var contrast by mutableStateOf(ContrastLevel.default)
        private set
    var buttonStyle by mutableStateOf(ButtonStyle.default)
        private set
    fun load(saved: ThemeMode) { mode = saved }
    fun select(value: ThemeMode) = value.also { mode = value }
    fun selectCardStyle(value: CardStyle) = value.also { cardStyle = value }
    fun selectKeyColor(value: Int) = value.also { keyColor = value }
    fun selectPaletteStyle(value: PaletteStyle) = value.also { paletteStyle = value }
    fun selectContrast(value: ContrastLevel) = value.also { contrast = value }
    fun selectButtonStyle(value: ButtonStyle) = value.also { buttonStyle = value }
    fun loadAll(savedMode: ThemeMode, savedCardStyle: CardStyle, savedKeyColor: Int,
                savedPaletteStyle: PaletteStyle, savedContrast: ContrastLevel, savedButtonStyle: ButtonStyle) {
        // Each assignment is a separate state write, so readers may briefly see some restored
        // fields before the rest.
        mode = savedMode; cardStyle = savedCardStyle; keyColor = savedKeyColor
        paletteStyle = savedPaletteStyle; contrast = savedContrast; buttonStyle = savedButtonStyle
    }
}
