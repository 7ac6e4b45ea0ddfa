/*
 * Renders the connect card from the activity's current connection state and sends the toggle
 * action back to the activity. The card is padded 16 dp horizontally.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.screen.ConnectCard

internal class ConnectCardContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val state = activity.connectState.value
        // Keying remember on the activity keeps one callback instance across recompositions, so
        // the card is passed the same lambda each time.
        val onToggle = remember(activity) { { activity.onConnectToggled() } }
        ConnectCard(
            state = state,
            onToggle = onToggle,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
