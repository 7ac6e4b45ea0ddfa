/*
 * Holds everything a proxy group's node card shows, with buttons and selector governed by the
 * flags; the current* properties find the option whose name equals selected and fall back to
 * defaults when none matches, such as when options is empty.
 */
package cn.mimetra.clashclient.ui.screen

import cn.mimetra.clashclient.ui.theme.DelayTier

/** 代理组节点卡片的完整展示状态。 */
data class NodeCardState(
    val options: List<NodeOptionUi> = emptyList(),
    val selected: String = "",
    val countHint: String = "",
    val status: String = "",
    val tone: HintTone = HintTone.Muted,
    /** 测速按钮文案。 */
    val actionLabel: String = "",
    /** 测速按钮是否可点。 */
    val canTest: Boolean = false,
    /** 刷新按钮是否可点。 */
    val canRefresh: Boolean = true,
    /** 节点选择下拉是否启用。 */
    val selectorEnabled: Boolean = true,
    /** 是否已连接（测速要先连接）。 */
    val connected: Boolean = false,
) {
    /** 当前选中节点的展示名（下拉框标签）。 */
    val currentLabel: String
        get() = options.firstOrNull { it.name == selected }?.name ?: AUTO_LABEL_FALLBACK

    /** 当前选中节点的延迟文案。 */
    val currentDelayLabel: String
        get() = options.firstOrNull { it.name == selected }?.delayLabel ?: "—"

    /**
     * Delay tier of the selected node, or DelayTier.Muted when no option matches selected.
     */
    val currentTier: DelayTier
        get() = options.firstOrNull { it.name == selected }?.tier ?: DelayTier.Muted

    companion object {
        /**
         * Label that currentLabel returns whenever selected names no option in the list.
         */
        const val AUTO_LABEL_FALLBACK = "自动选择"
    }
}
