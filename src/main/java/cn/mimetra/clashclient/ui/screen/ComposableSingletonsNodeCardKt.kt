/*
 * Keeps composable lambdas for NodeCard: a RowScope label showing the refresh-nodes text in
 * bodySmall style, and two NodeCard samples. One sample is connected, uses previewNodes and allows
 * testing. The other is disconnected, has a Warn tone and disallows testing. All callbacks are
 * no-ops, so the samples react to no input.
 */
package cn.mimetra.clashclient.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.appText

internal object ComposableSingletonsNodeCardKt {
    /**
     * The RowScope receiver lets this fill a row-shaped content slot.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(appText(R.string.action_refresh_nodes), style = MaterialTheme.typography.bodySmall)
    }
    /**
     * The string after NodeCardState is NodeCard's second argument; the three lambdas fill its
     * callback slots, the first ignoring the proxy name it receives.
     */
    internal val connectedSample: @Composable () -> Unit = {
        NodeCard(NodeCardState(previewNodes, "🇭🇰香港 01 专线（倍率 2.0）", "共 6 个节点", "测速完成：4/6 个节点可用。", actionLabel = "测速", canTest = true, connected = true), "自动选择（推荐）", { proxyName -> }, {}, {}, modifier = Modifier.padding(12.dp))
    }
    /**
     * The node list is left out, so NodeCardState's default applies; canTest is false alongside
     * connected false.
     */
    internal val disconnectedSample: @Composable () -> Unit = {
        NodeCard(NodeCardState(status = "连接后才能测速。", tone = HintTone.Warn, actionLabel = "连接后可测速", canTest = false, connected = false), "自动选择（推荐）", { proxyName -> }, {}, {}, modifier = Modifier.padding(12.dp))
    }
}
