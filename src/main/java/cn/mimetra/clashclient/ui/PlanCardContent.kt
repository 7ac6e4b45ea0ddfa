package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.screen.PlanCard

internal class PlanCardContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val state = activity.planState.value
        val onPick = remember(activity) { { activity.showPlanPicker() } }
        // The card's onRefresh slot is bound to refreshAccount with its flag set to true.
        val onReauth = remember(activity) { { activity.refreshAccount(true) } }
        PlanCard(
            state = state,
            onPick = onPick,
            onRefresh = onReauth,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
