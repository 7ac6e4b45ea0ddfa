/*
 * Supplies a lazy-list item that renders ThemePreviewCard from the mode, key color, palette style
 * and contrast level captured at construction. Each call either skips to the end of its group or
 * draws the card, and it adds trace events only while tracing is active.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.mimetra.clashclient.core.ThemeMode
import cn.mimetra.clashclient.ui.theme.ContrastLevel
import cn.mimetra.clashclient.ui.theme.PaletteStyle

@Suppress("RestrictedApi")
class ThemeSettingsPreviewItem(
  private val mode: ThemeMode,
  private val keyColor: Int,
  private val paletteStyle: PaletteStyle,
  private val contrast: ContrastLevel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip when nothing changed since the last composition.
    if ((changed and 0x11) == 16 && composer.skipping) {
      // Skipping keeps the card from the last composition. The captured values are not compared
      // here; only the flags and the composer state decide.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1585417969, changed, -1,
            "cn.mimetra.clashclient.ui.screen.ThemeSettingsScreen.<anonymous>.<anonymous>.<anonymous> (ThemeSettingsScreen.kt:112)")
      }
      ThemePreviewCard(mode, keyColor, paletteStyle, contrast, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
