package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.screen.NodeCard

internal class NodeCardContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val state = activity.nodeState.value
        // Each callback is remembered per activity, so the card receives the same lambda instances
        // on every recomposition.
        val onSelected = remember(activity) { { name: String -> activity.onNodeSelected(name) } }
        val onRefresh = remember(activity) { { activity.refreshNodes() } }
        val onTest = remember(activity) { { activity.testNodeDelays() } }
        NodeCard(
            state = state,
            autoLabel = "自动选择（推荐）",
            onNodeSelected = onSelected,
            onRefresh = onRefresh,
            onTestDelays = onTest,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
