/*
 * Renders the home stats row as three equal-width cells for online, today and total users. Each
 * cell shows its value in bold above a small label, and an empty value shows as a dash.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

/** 面板 stats 的三项：在线、今日、总用户；空串显示为破折号。 */
data class StatsRowState(
    val online: String = "",
    val today: String = "",
    val total: String = "",
)

/** 首页统计行：三格等宽，数值在上、标签在下。 */
@Composable
fun StatsRow(state: StatsRowState, modifier: Modifier = Modifier) {
    /**
     * glassCard and background use the same medium shape, so the card fill is clipped to the same
     * corners.
     */
    Row(
        modifier = modifier
            .fillMaxWidth()
            .glassCard(CncpShapes.medium)
            .background(LocalGlassColors.current.card, CncpShapes.medium)
            .padding(vertical = 12.dp),
    ) {
        // Equal weights give each of the three cells a third of the width.
        StatCell("在线", state.online, Modifier.weight(1f))
        StatCell("今日", state.today, Modifier.weight(1f))
        StatCell("总用户", state.total, Modifier.weight(1f))
    }
}

@Composable
private fun StatCell(label: String, value: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // An empty string shows as "—"; any other string, blank ones included, is shown unchanged.
        Text(
            value.ifEmpty { "—" },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
