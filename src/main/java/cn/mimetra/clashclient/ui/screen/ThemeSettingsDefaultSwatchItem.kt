/*
 * Builds the list item for key color 0. It shows as selected when the current key color is 0, and
 * a click reports 0 through onKeyColorSelect. The click lambda is stored in the composition and is
 * rebuilt only when the callback changes. It is then passed to ColorSwatch together with the tag
 * from keyColorTag(0).
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("RestrictedApi")
class ThemeSettingsDefaultSwatchItem(
  private val keyColor: Int,
  private val onKeyColorSelect: (Int) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip when nothing changed since the last composition.
    if ((changed and 0x11) == 16 && composer.skipping) {
      // Reached only when bit 0x1 is clear and bit 0x10 is set. For example, changed = 16 gives 16
      // and may skip, while changed = 17 gives 17 and recomposes.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1045893562, changed, -1,
            "cn.mimetra.clashclient.ui.screen.ThemeSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ThemeSettingsScreen.kt:134)")
      }
      val selected: Boolean = keyColor == 0
      val tag: String = keyColorTag(0)
      // This group must close at endReplaceGroup before ColorSwatch is called, so that the
      // remembered slot stays tied to this position.
      composer.startReplaceGroup(-1221618153)
      val invalid = composer.changed(onKeyColorSelect)
      // Reuse the remembered click handler unless the callback changed.
      var remembered = composer.rememberedValue()
      if (invalid || remembered == Composer.Empty) {
        remembered = { onKeyColorSelect(0) }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      composer.endReplaceGroup()
      ColorSwatch(null, selected, tag, onClick, composer, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
