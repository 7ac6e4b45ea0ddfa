package cn.mimetra.clashclient.core

import org.json.JSONObject

/**
 * 「启动强制弹窗」配置。解析自元数据中的 popup 对象。
 *
 * showMode 决定何时再弹；active=false 时不弹。
 */
data class ForcePopupConfig(
    /** 生效标志；false → 即使有文案也不弹，优先级最高。 */
    val active: Boolean,
    /** 鉴别该弹窗的稳定 ID；用于判断「是否已弹过」。空 → 判定无效。 */
    val id: String,
    val title: String,
    /** 正文 HTML（可空）。 */
    val html: String,
    /** 正文 Markdown（可空）。 */
    val markdown: String,
    /** 关闭按钮的禁用秒数（0=立即可关）。 */
    val closeDelaySeconds: Int,
    val showMode: String,
) {
    companion object {
        const val MODE_ONCE_EVER = "once_ever"
        const val MODE_ONCE_PER_VERSION = "once_per_version"
        const val MODE_EVERY_LAUNCH = "every_launch"

        /** closeDelaySeconds 上限：客户端限幅，防止异常数值。 */
        const val MAX_CLOSE_DELAY_SECONDS = 600

        /**
         * 从元数据 JSON 中抽取 popup；meta 为 null 或缺少 popup → null（视为「无弹窗」）。
         */
        fun fromMeta(meta: JSONObject?): ForcePopupConfig? {
            // A popup value that is not a JSON object also yields null, because optJSONObject
            // returns null for other types.
            val popup = meta?.optJSONObject("popup") ?: return null
            // showMode 非法值回退为 once_per_version。
            val rawShow = popup.optString("showMode").trim()
            // Matching is exact and case-sensitive after the trim, so a missing, empty or
            // differently cased value becomes once_per_version.
            val showMode = when (rawShow) {
                MODE_ONCE_EVER, MODE_ONCE_PER_VERSION, MODE_EVERY_LAUNCH -> rawShow
                else -> MODE_ONCE_PER_VERSION
            }
            // A missing active flag means false, so a popup must opt in. closeDelaySeconds 900
            // becomes 600, and -5 becomes 0.
            return ForcePopupConfig(
                active = popup.optBoolean("active", false),
                id = popup.optString("id").trim(),
                title = popup.optString("title").trim(),
                // html / markdown 原样保留，不做 trim。
                html = popup.optString("html"),
                markdown = popup.optString("markdown"),
                closeDelaySeconds = popup.optInt("closeDelaySeconds", 0)
                    .coerceIn(0, MAX_CLOSE_DELAY_SECONDS),
                showMode = showMode,
            )
        }
    }
}
