/*
 * Decides from connection state, login state and two millisecond timestamps whether a heartbeat is
 * due; it keeps no state, so the caller holds the last send time.
 */
package cn.mimetra.clashclient.core

/**
 * 心跳决策（纯逻辑）。每隔 60s 发送一次心跳。
 *
 * - 仅当**已连接**且**已登录**时发送。
 * - 断连时应重置「上次发送」时间；下次重连立刻发第一跳。
 * - lastSentAtMillis=0 → 立刻发第一跳。
 */
object HeartbeatPolicy {
    const val INTERVAL_SECONDS = 60L

    fun shouldSend(connected: Boolean, loggedIn: Boolean, lastSentAtMillis: Long, nowMillis: Long): Boolean {
        if (!connected || !loggedIn) return false
        if (lastSentAtMillis <= 0L) return true          // 从未发送（首次 / 恢复会话）
        val elapsed = nowMillis - lastSentAtMillis
        if (elapsed < 0L) return true                    // 时钟回拨 → 立刻发一跳
        // For example, sent at 1000 and now 61000 gives elapsed 60000 ≥ 60000, so a heartbeat is
        // sent.
        return elapsed >= INTERVAL_SECONDS * 1000L
    }

    fun shouldResetOnDisconnect(): Boolean = true
}
