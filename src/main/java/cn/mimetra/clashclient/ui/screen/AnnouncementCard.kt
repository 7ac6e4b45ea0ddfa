/*
 * Renders an announcement as a glass-styled card with a bold heading and caller-supplied content
 * beneath it, or renders nothing when the state says it is hidden. The state only controls
 * visibility, while the body lambda decides what the announcement says.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

@Composable
fun AnnouncementCard(state: AnnouncementCardState, body: @Composable () -> Unit, modifier: Modifier = Modifier,) {
    // Returning early emits no composable, so a hidden card takes up no space in the layout.
    if (!state.visible) return
    Card(
        modifier = modifier
            .glassCard(CncpShapes.medium)
            .fillMaxWidth(),
        shape = CncpShapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalGlassColors.current.card),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = appText(R.string.label_announcement),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The inner column puts 6 dp between the heading and the body, and stacks the body's
            // children vertically.
            Column(modifier = Modifier.padding(top = 6.dp)) { body() }
        }
    }
}

@Preview
@Composable
private fun AnnouncementCardPreview() = CncpTheme {
    // The preview sets visible to true because the state defaults to false, which would render
    // nothing.
    AnnouncementCard(AnnouncementCardState(visible = true), body = { Text("新版本可用 v1.2.3") })
}
