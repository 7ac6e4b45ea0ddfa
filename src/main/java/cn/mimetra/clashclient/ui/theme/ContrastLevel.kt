/*
 * Three contrast steps, each with a label, a user-facing hint and a numeric level from -1.0 to
 * 1.0; stored names resolve back case-insensitively.
 */
package cn.mimetra.clashclient.ui.theme

/**
 * 对比度档位,[level] 取 -1.0 / 0.0 / 1.0。
 */
enum class ContrastLevel(val label: String, val hint: String, val level: Double) {
    /** 柔和:低对比度。 */
    Soft("柔和", "描边和分隔几乎看不见，窗口像浮在背景上", -1.0),

    /** 标准:Material 3 原生对比度。 */
    Standard("标准", "Material 3 的原生对比度", 0.0),

    /** 强烈:高对比度。 */
    High("强烈", "描边更深、层级更分明，强光下也看得清", 1.0),
    ;

    companion object {
        /** 默认 [Soft]。 */
        val default: ContrastLevel = Soft

        /** 按名称(忽略大小写)查找,找不到时回落到 [Soft]。 */
        fun fromKey(key: String): ContrastLevel = entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: Soft
    }
}
