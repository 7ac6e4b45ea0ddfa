package cn.mimetra.clashclient.ui.screen

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.ui.theme.ButtonStyle
import cn.mimetra.clashclient.ui.theme.CardStyle
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle

/**
 * Restarts ThemeSettingsScreen with the arguments captured from the last call, so the screen can
 * recompose on its own without its caller.
 */
@Suppress("RestrictedApi")
class ThemeSettingsScreenRestart(
  private val mode: ThemeMode,
  private val keyColor: Int,
  private val paletteStyle: PaletteStyle,
  private val contrast: ContrastLevel,
  private val buttonStyle: ButtonStyle,
  private val cardStyle: CardStyle,
  private val bgSource: String,
  private val bgUrl: String,
  private val randomAvailable: Boolean,
  private val poolSize: Int,
  private val pinnedIndex: Int,
  private val onBack: () -> Unit,
  private val onModeSelect: (ThemeMode) -> Unit,
  private val onKeyColorSelect: (Int) -> Unit,
  private val onPaletteSelect: (PaletteStyle) -> Unit,
  private val onContrastSelect: (ContrastLevel) -> Unit,
  private val onButtonStyleSelect: (ButtonStyle) -> Unit,
  private val onCardStyleSelect: (CardStyle) -> Unit,
  private val onBgSourceSelect: (String) -> Unit,
  private val onBgPickIndex: (Int) -> Unit,
  private val onBgUrlSave: (String) -> Unit,
  private val onPickLocalImage: () -> Unit,
  private val modifier: Modifier,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
  private val defaults: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(composer: Composer?, force: Int) {
    // Setting the lowest bit of the first flag word forces the call to run instead of skipping.
    // Every flag word goes through updateChangedFlags; the defaults mask passes through unchanged.
    return ThemeSettingsScreen(mode, keyColor, paletteStyle, contrast, buttonStyle, cardStyle,
        bgSource, bgUrl, randomAvailable, poolSize, pinnedIndex, onBack, onModeSelect, onKeyColorSelect,
        onPaletteSelect, onContrastSelect, onButtonStyleSelect, onCardStyleSelect, onBgSourceSelect,
        onBgPickIndex, onBgUrlSave, onPickLocalImage, modifier, composer, updateChangedFlags(changed or 0x1),
        updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
  }
}

/**
 * The public form of Compose's internal updateChangedFlags: each parameter's Same or Different
 * bits become Same (re-checked by the callee), Static stays Static, and the other bits pass through.
 */
private fun updateChangedFlags(flags: Int): Int {
  val low = flags and 0x12492492
  val high = flags and 0x24924924
  return (flags and (0x12492492 or 0x24924924).inv()) or low or (high shr 1) or ((low shl 1) and high)
}
