/*
 * Renders the key color section of a lazy list as a titled column holding a horizontally scrolling
 * row of choices. The row starts with the auto entry and then has one entry per value in
 * keyColorOptions, in list order. All entries get the current keyColor and the same
 * onKeyColorSelect callback, so the caller owns the selection and the highlight changes only when
 * a new keyColor is passed back.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.theme.keyColorOptions

/**
 * Lazy-list item for the key color picker: an "auto" entry followed by one entry per color from
 * keyColorOptions.
 */
class KeyColorItem(
    private val keyColor: Int,
    private val onKeyColorSelect: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("主题色")
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("theme-settings-key-color-group"),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The String key "auto" cannot clash with the Int color keys, because a String
                // never equals an Int.
                item(key = "auto") {
                    AutoKeyColorContent(keyColor = keyColor, onKeyColorSelect = onKeyColorSelect)
                }
                // LazyRow needs unique keys, so if the same value appears twice in keyColorOptions
                // it throws instead of drawing two swatches. The null contentType puts every
                // swatch in one reuse pool.
                items(
                    count = keyColorOptions.size,
                    // Each color value doubles as its stable item key.
                    key = { index -> keyColorOptions[index] },
                    contentType = { null },
                    itemContent = KeyColorItemContent(keyColorOptions, keyColor, onKeyColorSelect),
                )
            }
        }
    }
}
