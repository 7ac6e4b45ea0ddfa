/*
 * Renders a glass card that stacks the connect orb above up to two small centered text lines, all
 * drawn from one ConnectCardState. The state's flags go to ConnectOrb, hintFor picks the orb's
 * hint, and taps go straight to onToggle. The card holds no state of its own, so a toggle shows
 * only once the caller passes a new state. Previews at the end cover the idle, connecting,
 * connected and logged-out states.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.theme.CncpShapes
import cn.mimetra.clashclient.ui.theme.CncpTheme
import cn.mimetra.clashclient.ui.theme.glassCard

/**
 * Connect card: the connect orb plus optional session traffic and account lines.
 */
@Composable
fun ConnectCard(
    state: ConnectCardState,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .glassCard(CncpShapes.large)
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty statusText falls back to the not-connected label. The connecting flag comes
        // from tone alone, apart from the connected flag.
        ConnectOrb(
            connected = state.connected,
            connecting = state.tone == ConnectTone.Connecting,
            statusText = state.statusText.ifEmpty { "未连接" },
            hintText = hintFor(state),
            onClick = onToggle,
            enabled = state.enabled,
        )
        // 本次连接用量。
        if (state.connected && state.sessionTraffic.isNotEmpty()) {
            // Each optional line carries its own spacer, so a hidden line leaves no gap under the
            // orb.
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "本次连接所用流量：${state.sessionTraffic}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // 单行账号身份。
        if (state.accountLabel.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = state.accountLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Hint line under the orb. */
private fun hintFor(state: ConnectCardState): String = when {
    // Branches run in order, so Connecting wins even when connected is set. The login hint shows
    // only when the card is disconnected and has no account label, so ConnectCardState() with all
    // defaults yields the login hint.
    state.tone == ConnectTone.Connecting || (!state.enabled && state.tone == ConnectTone.Connecting) ->
        "正在建立连接，请稍等…"
    state.connected -> "点一下断开连接"
    state.accountLabel.isEmpty() -> "点一下开始（需要先登录）"
    else -> "点一下连接"
}

@Preview
@Composable
private fun ConnectCardIdlePreview() {
    CncpTheme(true) {
        ConnectCard(
            state = ConnectCardState(accountLabel = "自定义", statusText = "未连接"),
            onToggle = {},
        )
    }
}

@Preview
@Composable
private fun ConnectCardConnectingPreview() {
    // The orb receives enabled = false alongside the waiting hint.
    CncpTheme(true) {
        ConnectCard(
            state = ConnectCardState(
                accountLabel = "自定义",
                statusText = "连接中",
                tone = ConnectTone.Connecting,
                enabled = false,
            ),
            onToggle = {},
        )
    }
}

/**
 * This state is connected with non-empty traffic, so both the traffic line and the account line
 * show.
 */
@Preview
@Composable
private fun ConnectCardConnectedPreview() {
    CncpTheme(true) {
        ConnectCard(
            state = ConnectCardState(
                accountLabel = "自定义",
                statusText = "已连接",
                tone = ConnectTone.Connected,
                connected = true,
                sessionTraffic = "12.3 MB",
            ),
            onToggle = {},
        )
    }
}

/**
 * With all defaults, the status falls back to the not-connected label and the hint asks the user
 * to log in.
 */
@Preview
@Composable
private fun ConnectCardLoggedOutPreview() {
    CncpTheme(true) {
        ConnectCard(
            state = ConnectCardState(),
            onToggle = {},
        )
    }
}
