/*
 * Renders the proxy-mode card entirely from ModeCardState, holding no state of its own. A chip row
 * offers each ProxyMode entry and reports taps through onModeChanged. A second chip row, built
 * from SPLIT_CHOICES, reports the split mode through onSplitModeSelected. A hint is picked from
 * the current split mode. When splitting is not off, a row shows the selected-app count and a
 * button that calls onOpenAppPicker. A tapped chip only looks selected once the caller passes back
 * an updated state, because selection is read from state.current and state.splitMode.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.ProxyMode
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * 代理模式卡：规则 / 全局，下面是分应用代理（关闭 / 黑名单 / 白名单）与选择应用入口。
 */
@Composable
fun ModeCard(
    state: ModeCardState,
    onModeChanged: (ProxyMode) -> Unit,
    onSplitModeSelected: (String) -> Unit = {},
    onOpenAppPicker: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // glassCard is applied before padding, so the 16 dp inset falls inside the card surface rather
    // than around it.
    Column(
        modifier = modifier.fillMaxWidth().glassCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(appText(R.string.label_mode), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per ProxyMode entry, in declaration order. Rule gets the mode_rule
            // label and every other entry gets mode_global. Test tags use wireValue, for example
            // "mode-" followed by that mode's wire string. These chips obey state.enabled; the
            // split chips below pass no enabled flag and so use FilterChip's default of enabled.
            ProxyMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.current == mode,
                    onClick = { onModeChanged(mode) },
                    enabled = state.enabled,
                    label = { Text(appText(if (mode == ProxyMode.Rule) R.string.mode_rule else R.string.mode_global)) },
                    modifier = Modifier.testTag("mode-${mode.wireValue}"),
                )
            }
        }
        // The mode hint line takes no space when state.hint is empty.
        if (state.hint.isNotEmpty()) {
            Text(state.hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(appText(R.string.label_split), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair gives the stored split value, which is compared with state.splitMode and
            // sent to onSplitModeSelected, and the string resource for its label. The test tag is
            // "split-" plus that stored value.
            SPLIT_CHOICES.forEach { (mode, label) ->
                FilterChip(
                    selected = state.splitMode == mode,
                    onClick = { onSplitModeSelected(mode) },
                    label = { Text(appText(label)) },
                    modifier = Modifier.testTag("split-$mode"),
                )
            }
        }
        // Any split mode other than blacklist or whitelist, including SPLIT_OFF, falls through to
        // the off hint.
        val hint = when (state.splitMode) {
            AppSettings.SPLIT_BLACKLIST -> R.string.split_hint_blacklist
            AppSettings.SPLIT_WHITELIST -> R.string.split_hint_whitelist
            else -> R.string.split_hint_off
        }
        Text(appText(hint), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // 分流开启时才能选应用。
        if (state.splitMode != AppSettings.SPLIT_OFF) {
            // The count text takes weight 1f, which pushes the pick-apps button to the end of the
            // row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    appText(R.string.split_selected_format, state.splitAppsCount),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onOpenAppPicker) { Text(appText(R.string.action_pick_apps)) }
            }
        }
    }
}

/**
 * List order sets chip order: off, blacklist, whitelist.
 */
private val SPLIT_CHOICES = listOf(
    AppSettings.SPLIT_OFF to R.string.split_off,
    AppSettings.SPLIT_BLACKLIST to R.string.split_blacklist,
    AppSettings.SPLIT_WHITELIST to R.string.split_whitelist,
)

/**
 * The preview stacks two sample cards, ruleModeSample and whitelistSplitSample, inside CncpTheme.
 */
@Preview
@Composable
private fun ModeCardPreview() {
    CncpTheme(true) {
        Column {
            ComposableSingletonsModeCardKt.ruleModeSample()
            ComposableSingletonsModeCardKt.whitelistSplitSample()
        }
    }
}
