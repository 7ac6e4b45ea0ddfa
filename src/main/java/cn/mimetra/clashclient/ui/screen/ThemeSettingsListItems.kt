package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle

/**
 * Fills the lazy list by handing the captured theme state and callbacks to
 * themeSettingsListContent.
 */
@Suppress("RestrictedApi")
class ThemeSettingsLambda9(
  private val onBack: () -> Unit,
  private val mode: ThemeMode,
  private val keyColor: Int,
  private val paletteStyle: PaletteStyle,
  private val contrast: ContrastLevel,
  private val onModeSelect: (ThemeMode) -> Unit,
  private val onKeyColorSelect: (Int) -> Unit,
  private val onPaletteSelect: (PaletteStyle) -> Unit,
  private val onContrastSelect: (ContrastLevel) -> Unit,
  private val buttonStyle: ButtonStyle,
  private val onButtonStyleSelect: (ButtonStyle) -> Unit,
  private val title: String,
  private val subtitle: String,
  private val isDark: Boolean,
  private val fontSize: Int,
  private val elevation: Int,
  private val cardStyle: CardStyle,
  private val onCardStyleSelect: (CardStyle) -> Unit,
  private val onDarkChange: (String) -> Unit,
  private val onFontSize: (Int) -> Unit,
  private val onElevation: (String) -> Unit,
  private val onReset: () -> Unit,
) : Function1<LazyListScope, Unit> {
  override operator fun invoke(scope: LazyListScope) {
    // Arguments follow themeSettingsListContent's parameter order, not the screen's, so a
    // reordered signature needs this call updated too.
    return themeSettingsListContent(onBack, mode, keyColor, paletteStyle, contrast,
        onModeSelect, onKeyColorSelect, onPaletteSelect, onContrastSelect, buttonStyle,
        onButtonStyleSelect, title, subtitle, isDark, fontSize, elevation, cardStyle,
        onCardStyleSelect, onDarkChange, onFontSize, onElevation, onReset, scope)
  }
}
