/*
 * Renders a plan summary card from a PlanCardState plus two callbacks. The caller supplies the
 * state, and the card maps its headline and status into two text lines and its refreshEnabled flag
 * into the refresh button's enabled state. Three design-time previews show the card with several
 * plans, with an expired plan and with no subscription.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.LocalGlassColors
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * Plan overview card: the plan label with a refresh button, the plan headline and its status line.
 *
 * A tap anywhere on the card body fires [onPick]; the refresh button fires [onRefresh] and is
 * enabled only while [PlanCardState.refreshEnabled] is true.
 */
@Composable
fun PlanCard(
    state: PlanCardState,
    onPick: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain. The glass palette is read from
    // LocalGlassColors at composition time, so the card needs a provider such as CncpTheme above
    // it, as the previews have.
    Card(
        modifier = modifier.glassCard(CncpShapes.medium).fillMaxWidth(),
        shape = CncpShapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalGlassColors.current.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // Because clickable comes before padding, the 16dp padding is part of the tap and ripple
        // area. Swapping the order would shrink the pick target to the bare content.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onPick)
                .padding(16.dp),
        ) {
            // Giving the label weight(1f) lets it take all remaining width, which pushes the
            // refresh button to the trailing edge.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    appText(R.string.label_plan),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // The button handles its own clicks inside the clickable column, so when enabled,
                // a tap on it runs onRefresh rather than onPick.
                TextButton(onClick = onRefresh, enabled = state.refreshEnabled) {
                    // The button shows only an icon, so this description is the only text a screen
                    // reader gets for it.
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = appText(R.string.plan_card_refresh_description),
                    )
                }
            }
            // Long plan names are cut to two lines and end with an ellipsis.
            Text(
                state.headline,
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                state.status,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ---- Design-time previews: multiple plans / expired / no subscription yet ----
@Preview(name = "多订阅", showBackground = true)
@Composable private fun PlanCardMultiPreview() = CncpTheme {
    // The status string is formatted with the argument 3, the plan count.
    PlanCard(
        state = PlanCardState(
            headline = "Spring Sale",
            status = appText(R.string.status_multiple_plans, 3),
            refreshEnabled = true,
        ),
        onPick = {},
        onRefresh = {},
    )
}

@Preview(name = "已过期", showBackground = true)
@Composable private fun PlanCardExpiredPreview() = CncpTheme {
    // The headline shows the empty-subscription text while refresh stays enabled.
    PlanCard(
        state = PlanCardState(
            headline = appText(R.string.empty_subscription),
            status = appText(R.string.status_expired),
            refreshEnabled = true,
        ),
        onPick = {},
        onRefresh = {},
    )
}

@Preview(name = "未添加订阅", showBackground = true)
@Composable private fun PlanCardNonePreview() = CncpTheme {
    // Refresh is disabled here, and the status is a literal string rather than a resource.
    PlanCard(
        state = PlanCardState(
            headline = appText(R.string.empty_subscription),
            status = "未安装订阅",
            refreshEnabled = false,
        ),
        onPick = {},
        onRefresh = {},
    )
}
