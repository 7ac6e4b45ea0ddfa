/*
 * Supplies the header item of a lazy list. On each composition that is not skipped, it calls
 * Header with onBack. While a trace is being recorded, it wraps that call in start and end trace
 * events.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("RestrictedApi")
class ThemeSettingsHeaderItem(
  private val onBack: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip when nothing changed since the last composition.
    if ((changed and 0x11) == 16 && composer.skipping) {
      // With changed = 16, the masked value is 16, so this branch runs whenever the composer
      // allows skipping.
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1104281478, changed, -1,
            "cn.mimetra.clashclient.ui.screen.ThemeSettingsScreen.<anonymous>.<anonymous>.<anonymous> (ThemeSettingsScreen.kt:108)")
      }
      Header(onBack, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
