/*
 * Renders the node card from NodeCardState; the only local state is whether the dropdown is open.
 * Tapping the selector row opens a menu. Its first item is the automatic choice, reported as an
 * empty name, and it is followed by one item per state.options entry, reported by name. Every item
 * closes the menu before calling onNodeSelected. Delay labels, both on the current node and in the
 * menu, are coloured by tierColor from the delay tier. Below the selector sit an optional count
 * hint, refresh and delay-test buttons, and an optional status line.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.DelayTier
import cn.mimetra.clashclient.ui.theme.LocalStatusColors
import cn.mimetra.clashclient.ui.theme.glassCard
import cn.mimetra.clashclient.ui.theme.tierColor

/**
 * 节点卡：节点下拉（第一项为自动选择，空名）、每个节点的延迟档位、节点数、刷新与测速按钮、测速状态行。
 */
@Composable
fun NodeCard(
    state: NodeCardState,
    autoLabel: String,
    onNodeSelected: (String) -> Unit,
    onRefresh: () -> Unit,
    onTestDelays: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps the open flag across recompositions; it starts false, so the menu is closed
    // on first display.
    var expanded by remember { mutableStateOf(false) }
    val status = LocalStatusColors.current
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val accent = MaterialTheme.colorScheme.primary
    // The theme values are read once here, so every menu item maps a DelayTier to a colour with
    // the same status palette, primary accent and muted colour.
    val color = { tier: DelayTier -> tierColor(tier, status, accent, muted) }
    Column(
        modifier = modifier.fillMaxWidth().glassCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(appText(R.string.label_node), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Box {
            // clickable comes before padding, so the 8 dp vertical padding is part of the touch
            // area. When selectorEnabled is false, tapping the row does not open the menu.
            Row(
                modifier = Modifier.fillMaxWidth().testTag("node-selector")
                    .clickable(enabled = state.selectorEnabled) { expanded = true }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty selected name means automatic selection, so autoLabel is shown instead
                // of currentLabel. This is the same empty string that the first menu item sends.
                Text(
                    if (state.selected.isEmpty()) autoLabel else state.currentLabel,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                Text(state.currentDelayLabel, style = MaterialTheme.typography.bodyMedium, color = color(state.currentTier))
            }
            // The menu sits in the same Box as the row, so it is anchored to the selector. Tapping
            // outside it only closes it and selects nothing.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // This item sends "" rather than a node name; the check on state.selected above
                // depends on that value.
                DropdownMenuItem(text = { Text(autoLabel) }, onClick = { expanded = false; onNodeSelected("") })
                // Each option gets the test tag "node-" plus its name, and its delay label is
                // shown as a trailing icon coloured by its tier.
                state.options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name) },
                        trailingIcon = { Text(option.delayLabel, color = color(option.tier)) },
                        onClick = { expanded = false; onNodeSelected(option.name) },
                        modifier = Modifier.testTag("node-${option.name}"),
                    )
                }
            }
        }
        // The node count hint is drawn only when it is non-empty.
        if (state.countHint.isNotEmpty()) {
            Text(state.countHint, style = MaterialTheme.typography.bodySmall, color = muted)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The refresh button's content is the shared refreshLabel lambda; both buttons follow
            // their own canRefresh and canTest flags.
            TextButton(onClick = onRefresh, enabled = state.canRefresh, content = ComposableSingletonsNodeCardKt.refreshLabel)
            TextButton(onClick = onTestDelays, enabled = state.canTest, modifier = Modifier.testTag("node-test")) {
                // When actionLabel is empty, the button falls back to the action_test_delay
                // string.
                Text(state.actionLabel.ifEmpty { appText(R.string.action_test_delay) })
            }
        }
        // The status line uses the theme's warn colour only for HintTone.Warn; every other tone
        // uses the muted colour.
        if (state.status.isNotEmpty()) {
            Text(
                state.status,
                style = MaterialTheme.typography.bodySmall,
                color = if (state.tone == HintTone.Warn) status.warn else muted,
            )
        }
    }
}

/** 预览用的节点列表。 */
internal val previewNodes = listOf(
    NodeOptionUi("🇭🇰香港 01 专线（倍率 2.0）", "86 ms", DelayTier.Good),
    NodeOptionUi("🇯🇵日本 02", "312 ms", DelayTier.Fair),
    NodeOptionUi("🇸🇬新加坡 03", "超时", DelayTier.Bad),
    NodeOptionUi("🇺🇸美国 04", "…", DelayTier.Accent),
    NodeOptionUi("🇹🇼台湾 05", "—", DelayTier.Muted),
    NodeOptionUi("🇰🇷韩国 06", "148 ms", DelayTier.Good),
)

/**
 * The preview stacks connectedSample and disconnectedSample inside CncpTheme.
 */
@Preview
@Composable
private fun NodeCardPreview() {
    CncpTheme(true) {
        Column {
            ComposableSingletonsNodeCardKt.connectedSample()
            ComposableSingletonsNodeCardKt.disconnectedSample()
        }
    }
}
