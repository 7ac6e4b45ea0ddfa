/*
 * Wraps the personalize section as a lazy-list item. Every background setting, the card style and
 * all five callbacks are handed unchanged to PersonalizeCard, which also receives 16 dp of
 * horizontal padding.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.CardStyle

/**
 * The constructor holds plain values rather than state, so a changed setting reaches the card only
 * when a new PersonalizeItem is built with the new values.
 */
class PersonalizeItem(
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
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PersonalizeCard(
            bgSource = bgSource,
            bgUrl = bgUrl,
            randomAvailable = randomAvailable,
            poolSize = poolSize,
            pinnedIndex = pinnedIndex,
            cardStyle = cardStyle,
            onCardStyleSelect = onCardStyleSelect,
            onBgSourceSelect = onBgSourceSelect,
            onBgPickIndex = onBgPickIndex,
            onBgUrlSave = onBgUrlSave,
            onPickLocalImage = onPickLocalImage,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
