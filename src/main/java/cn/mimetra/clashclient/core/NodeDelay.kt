/*
 * Holds one node's latency test result: state says whether ms means anything, and only OK carries
 * a real value. label turns it into list text.
 */
package cn.mimetra.clashclient.core

/**
 * 节点延迟实测结果。
 *
 * - state=OK：ms 为实测延迟。
 * - state=FAILED：超时 / 不通。
 * - state=TESTING：实测进行中。
 * - state=UNKNOWN：尚未测过。
 */
data class NodeDelay(
    val state: State,
    val ms: Int = 0,
) {
    enum class State { UNKNOWN, TESTING, OK, FAILED }

    /** 列表上显示的标签文本。 */
    val label: String
        get() = when (state) {
            State.UNKNOWN -> "—"
            State.TESTING -> "…"
            State.OK -> "$ms ms"
            State.FAILED -> "超时"
        }

    companion object {
        /**
         * Shared instances for the non-OK states, whose ms stays 0.
         */
        val unknown = NodeDelay(State.UNKNOWN)
        val testing = NodeDelay(State.TESTING)
        fun ok(ms: Int) = NodeDelay(State.OK, ms)
        val failed = NodeDelay(State.FAILED)
    }
}
