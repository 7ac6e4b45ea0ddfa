/*
 * Renders one key-color swatch per list index. It reads the color from items, marks it selected
 * when it equals keyColor, and hands ColorSwatch a tag plus a remembered lambda that reports that
 * color. Change flags for scope and index are asked of the composer when the caller left them
 * unset.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("RestrictedApi")
class ThemeSettingsSwatchItem(
  private val items: List<Int>,
  private val keyColor: Int,
  private val onKeyColorSelect: (Int) -> Unit,
) : Function4<LazyItemScope?, Int, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope?,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // Mark the scope and index as changed or unchanged unless the caller already did.
    var dirty: Int = if ((changed and 6) == 0) {
      (if (composer.changed(scope)) 4 else 2) or changed
    } else {
      changed
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The mask 0x93 keeps bits 0x1, 0x2, 0x10 and 0x80. If scope and index are unchanged and the
    // caller set 0x80, then dirty = 0x92 = 146 and the body may skip. A changed index gives 0xA2,
    // so the body runs.
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // Throws IndexOutOfBoundsException when index falls outside items.
      val item: Int = items[index]
      composer.startReplaceGroup(784715067)
      val selected: Boolean = keyColor == item
      val tag: String = keyColorTag(item)
      composer.startReplaceGroup(-1221606148)
      val invalid = composer.changed(onKeyColorSelect) or composer.changed(item)
      // Reuse the remembered click handler unless the callback or the color changed.
      var remembered = composer.rememberedValue()
      if (invalid || remembered == Composer.Empty) {
        remembered = { onKeyColorSelect(item) }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      composer.endReplaceGroup()
      ColorSwatch(item, selected, tag, onClick, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
