/*
 * Shows the account info card by passing the current value of the activity's accountInfoState on
 * each composition, with 16 dp horizontal padding; this class keeps no state of its own.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.screen.AccountInfoCard

/**
 * AccountInfoCard —— 显示 accountInfoState 中的账号信息。
 */
internal class AccountInfoCardContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        AccountInfoCard(
            state = activity.accountInfoState.value,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
