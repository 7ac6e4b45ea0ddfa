package cn.mimetra.clashclient.ui.screen

import cn.mimetra.clashclient.ui.theme.DelayTier

/** 下拉框里的一个节点项。 */
data class NodeOptionUi(
    val name: String,
    val delayLabel: String,
    val tier: DelayTier,
)
