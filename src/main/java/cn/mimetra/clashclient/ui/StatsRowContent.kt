/*
 * Shows the statistics row by passing the current value of the activity's statsState on each
 * composition, with 16 dp horizontal padding; this class keeps no state of its own.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.screen.StatsRow

/**
 * StatsRow —— 显示 statsState 中的统计指标。
 */
internal class StatsRowContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        StatsRow(
            state = activity.statsState.value,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
