/*
 * Four button looks, each carrying a display label; the companion maps a stored name back to a
 * style, matching case-insensitively.
 */
package cn.mimetra.clashclient.ui.theme

/**
 * 按钮外观风格(四选一)。
 */
enum class ButtonStyle(val label: String) {
    Filled("填充"),

    Tonal("柔和"),

    Outlined("描边"),

    Text("文字")
    ;

    companion object {
        /** 默认:实色填充。 */
        val default: ButtonStyle = Filled

        /** 按名称(忽略大小写)查找,找不到时回落到 [Filled]。 */
        fun fromKey(key: String): ButtonStyle = entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: Filled
    }
}
