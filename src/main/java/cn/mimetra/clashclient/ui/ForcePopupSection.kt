/*
 * Turns a popup request into a dialog by passing its title and close delay and supplying the body
 * composable.
 */
package cn.mimetra.clashclient.ui

import androidx.compose.runtime.Composable
import cn.mimetra.clashclient.ui.dialog.ForcePopupDialog
import cn.mimetra.clashclient.ui.dialog.ForcePopupRequest

/** 强制弹窗：显示请求的标题与正文，关闭时清空 popupState。 */
@Composable
internal fun MainActivity.ForcePopupSection(request: ForcePopupRequest) {
    ForcePopupDialog(
        title = request.title,
        closeDelaySeconds = request.closeDelaySeconds,
        onClose = {
            popupState.value = null
        },
        body = { ForcePopupBody(request = request) },
    )
}
