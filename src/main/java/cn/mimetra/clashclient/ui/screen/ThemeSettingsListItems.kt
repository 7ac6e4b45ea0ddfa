/*
 * Holds a fixed set of theme and background settings with their callbacks, so the object can serve
 * as a LazyListScope content function. Each invocation forwards every stored field, then the
 * scope, to themeSettingsListContent. Fields are set once in the constructor, so showing changed
 * settings needs a new instance.
 */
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
class ThemeSettingsListItems(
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
  private val bgSource: String,
  private val bgUrl: String,
  private val randomAvailable: Boolean,
  private val poolSize: Int,
  private val pinnedIndex: Int,
  private val cardStyle: CardStyle,
  private val onCardStyleSelect: (CardStyle) -> Unit,
  private val onBgSourceSelect: (String) -> Unit,
  private val onBgPickIndex: (Int) -> Unit,
  private val onBgUrlSave: (String) -> Unit,
  private val onPickLocalImage: () -> Unit,
) : Function1<LazyListScope, Unit> {
  /**
   * The scope is passed last. Every call forwards the values captured at construction, whichever
   * scope receives them.
   */
  override operator fun invoke(scope: LazyListScope) {
    // Arguments follow themeSettingsListContent's parameter order, not the screen's, so a
    // reordered signature needs this call updated too.
    return themeSettingsListContent(onBack, mode, keyColor, paletteStyle, contrast,
        onModeSelect, onKeyColorSelect, onPaletteSelect, onContrastSelect, buttonStyle,
        onButtonStyleSelect, bgSource, bgUrl, randomAvailable, poolSize, pinnedIndex, cardStyle,
        onCardStyleSelect, onBgSourceSelect, onBgPickIndex, onBgUrlSave, onPickLocalImage, scope)
  }
}
