package cn.mimetra.clashclient.core

/**
 * 仪表盘后台刷新失败时"何时静默、何时才打扰"的策略：
 *  - **用户主动触发**——任何错误都显示。
 *  - **瞬态错误**（timeout / network_error / empty_response / 5xx）——按连败次数决定，
 *    连续失败达到 [TRANSIENT_FAILURES_BEFORE_NOTICE] 次才提示。
 *  - **非瞬态错误**——直接显示。
 */
object BackgroundRefreshPolicy {
    /** 瞬态错误连续出现多少次后才提示用户。 */
    const val TRANSIENT_FAILURES_BEFORE_NOTICE = 3

    /** 瞬态错误码——值得走"连败累加 + 静默"判定；其余错误码是真问题。 */
    fun isTransient(code: String, statusCode: Int): Boolean =
        code == "timeout" ||
            code == "network_error" ||
            code == "empty_response" ||
            statusCode >= 500

    /**
     * 是否应当把失败原因呈现到 UI：
     *  - 用户主动触发 → **永远显示**
     *  - 非瞬态 → 显示
     *  - 瞬态 → 连败次数达到 [TRANSIENT_FAILURES_BEFORE_NOTICE] 起才显示
     */
    fun shouldSurface(userInitiated: Boolean, transientError: Boolean, consecutiveTransientFailures: Int): Boolean {
        if (userInitiated) return true
        if (!transientError) return true
        // With the threshold at 3, the 1st and 2nd consecutive transient failures stay silent. The
        // 3rd and every later one are shown.
        return consecutiveTransientFailures >= TRANSIENT_FAILURES_BEFORE_NOTICE
    }

    /** 是否上报：非瞬态总是上报；瞬态仅在连败次数恰好等于 [TRANSIENT_FAILURES_BEFORE_NOTICE] 时上报一次。 */
    fun shouldReport(transientError: Boolean, consecutiveTransientFailures: Int): Boolean =
        !transientError || consecutiveTransientFailures == TRANSIENT_FAILURES_BEFORE_NOTICE
}
