package cn.mimetra.clashclient.ui.screen

/**
 * 邀请卡片的状态。
 */
data class InviteCardState(
    val visible: Boolean = false,
    val code: String = "",
    val link: String = "",
    val notice: String = "",
    val invitedCount: String = ""
)
