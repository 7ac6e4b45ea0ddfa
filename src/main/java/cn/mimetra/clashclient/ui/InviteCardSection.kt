/*
 * Draws the invite card from the current inviteState value with 16dp horizontal padding and sends
 * its copy action to the activity.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mimetra.clashclient.ui.screen.InviteCard

/** 邀请卡片：点击时调用 [onCopyInviteLink]。 */
@Composable
internal fun MainActivity.InviteCardSection() {
    val state = inviteState.value
    InviteCard(
        state = state,
        onCopyLink = { onCopyInviteLink() },
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}
