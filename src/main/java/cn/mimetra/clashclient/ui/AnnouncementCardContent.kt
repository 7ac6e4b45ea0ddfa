/*
 * Shows the announcement card with 16dp horizontal padding. It takes the activity's current
 * announcement state and draws the body through AnnouncementBodyContent.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mimetra.clashclient.ui.screen.AnnouncementCard

internal class AnnouncementCardContent(
    private val activity: MainActivity
) {
    @Composable
    fun Content() {
        AnnouncementCard(
            state = activity.announcementState.value,
            body = { AnnouncementBodyContent(activity).Content() },
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
