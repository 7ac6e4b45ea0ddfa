/*
 * Lists the palette styles a user can pick, each with a short display label and a one-line
 * description, and maps a stored key string back to an entry.
 */
package cn.mimetra.clashclient.ui.theme

/**
 * 主题色调风格；TonalSpot 为默认值。
 */
enum class PaletteStyle(val label: String, val hint: String) {
    TonalSpot("色调", "Material You 默认：主色克制，底色偏灰白"),
    Neutral("中性", "几乎不带色，接近纯灰阶"),
    Vibrant("鲜艳", "饱和度拉满，主色抢眼"),
    Expressive("表现", "色相分割更开，层次更跳跃"),
    Rainbow("彩虹", "色相跨得最远，容器色近乎互补"),
    FruitSalad("水果", "主色与第三色对比强，观感活泼"),
    Monochrome("单色", "同一色相，只靠明度分层"),
    Fidelity("忠实", "尽量还原你选的这个色"),
    Content("内容", "从种子色里取对比最强的组合");

    companion object {
        val default: PaletteStyle = TonalSpot

        /** 按名称（忽略大小写）查找，找不到时返回默认值。 */
        fun fromKey(key: String): PaletteStyle {
            // Only the constant name is matched, ignoring case, so "vibrant" gives Vibrant, while
            // a label such as "鲜艳" gives TonalSpot.
            return PaletteStyle.entries.firstOrNull { it.name.equals(key, true) } ?: default
        }
    }
}
