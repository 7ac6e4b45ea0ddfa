package cn.mimetra.clashclient.core

/**
 * 强制弹窗决策（纯函数，可单测）。
 *  - 未配置 / 未生效 / 无 id → 不弹；否则按 showMode：
 *      - once_ever：从未弹过，或 id 与上次不同 → 弹
 *      - once_per_version：当前版本未弹过，或 id 与上次不同 → 弹
 *      - every_launch：每次启动都弹
 */
object ForcePopupDecision {

    /**
     * @param config 当前解析出的弹窗配置（null → 未配置弹窗）
     * @param memory 上次持久化的已弹记忆
     * @param currentVersion 当前应用版本号
     * @return true → 启动后应弹出；false → 静默略过（已弹过 / 未生效）。
     */
    fun shouldShow(
        config: ForcePopupConfig?,
        memory: ForcePopupMemory,
        currentVersion: String,
    ): Boolean {
        val c = config ?: return false
        if (!c.active) return false
        if (c.id.isEmpty()) return false  // 配置上没有 id → 无效不弹
        // An empty config id has already returned, so the default empty lastShownId never counts
        // as the same id.
        val sameId = c.id == memory.lastShownId
        // The else branch also treats any unrecognised mode as once_per_version.
        return when (c.showMode) {
            ForcePopupConfig.MODE_EVERY_LAUNCH -> true
            // A changed id shows again even in once_ever, so a new id acts as a new popup.
            ForcePopupConfig.MODE_ONCE_EVER -> !memory.shownEver || !sameId
            // 默认 once_per_version：同版本且同 id 才静默。
            else -> !(memory.shownVersionMatches(currentVersion) && sameId)
        }
    }

    /**
     * 弹窗展示后生成要回写的记忆。
     */
    fun remember(config: ForcePopupConfig, currentVersion: String): ForcePopupMemory =
        ForcePopupMemory(
            lastShownId = config.id,
            lastShownVersion = currentVersion,
            shownEver = true,
        )
}
