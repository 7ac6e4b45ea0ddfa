package cn.mimetra.clashclient.core

/**
 * 「启动强制弹窗」已弹记忆，用于决定「本次是否再弹」。
 *
 * 字段语义：
 *  - shownEver：此前是否弹过任何 popup（once_ever 判定用）
 *  - lastShownVersion：上次弹时的应用版本号（once_per_version 对比用）
 *  - lastShownId：上次弹的 popup.id
 */
data class ForcePopupMemory(
    val lastShownId: String = "",
    val lastShownVersion: String = "",
    val shownEver: Boolean = false,
)
