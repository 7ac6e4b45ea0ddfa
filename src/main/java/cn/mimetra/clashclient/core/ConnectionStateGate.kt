/*
 * Filters connection-state events so that a late disconnect or error from a superseded service
 * instance cannot overwrite the current state. It keeps the highest instance id seen and the last
 * state accepted from it. reset clears both, so any positive id is accepted again.
 */
package cn.mimetra.clashclient.core

/** 丢弃旧服务实例晚到的断开/错误，避免状态被拉回旧值。 */
class ConnectionStateGate {
    private var currentInstance = 0L
    private var currentState = ""

    /**
     * 是否接受来自 [instanceId] 这路连接的 [state]。
     *
     * 只接受序号 ≥ 当前实例的事件；终态（disconnected/error）再按 (实例, 状态) 去重。
     */
    fun accept(state: String, instanceId: Long): Boolean {
        if (instanceId <= 0L) return true // 调用方未传序号，退化为不过滤
        if (instanceId < currentInstance) return false // 来自已被取代的旧实例，丢弃
        // Example: with instance 3 holding "error", a second "error" from 3 is dropped.
        // "connected" from 3 is accepted, after which a new "error" from 3 passes again.
        if (instanceId == currentInstance && state.isTerminal() && currentState == state) {
            return false // 同一实例的重复终态
        }
        currentInstance = instanceId
        currentState = state
        return true
    }

    fun reset() {
        currentInstance = 0L
        currentState = ""
    }

    private fun String.isTerminal(): Boolean = this == STATE_DISCONNECTED || this == STATE_ERROR

    companion object {
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_ERROR = "error"
    }
}
