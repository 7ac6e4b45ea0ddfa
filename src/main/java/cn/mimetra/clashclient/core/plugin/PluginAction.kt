package cn.mimetra.clashclient.core.plugin

/**
 * 插件声明的一个功能入口。id 必须唯一；title 是按钮文字；description 是点击前的确认文案。
 *
 * [kind] 决定动作的形态，见 [PluginActionKind]。
 *
 * @param confirm 是否在执行前弹确认框（默认 false）。
 */
data class PluginAction(
    val id: String,
    val title: String,
    val description: String = "",
    val kind: PluginActionKind = PluginActionKind.Command,
    val placeholder: String = "",
    val confirm: Boolean = false,
    val confirmText: String = "",
) {
    /** 点击前的确认文案：优先用 [confirmText]，否则用 [description]，都没有就用标题兜底。 */
    fun confirmMessage(): String =
        confirmText.ifBlank { description }.trim().ifEmpty { "确定要执行「$title」吗？" }
}
