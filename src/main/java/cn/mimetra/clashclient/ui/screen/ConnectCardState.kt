package cn.mimetra.clashclient.ui.screen

/**
 * Presentation state for the connect card.
 */
data class ConnectCardState(
    /** Account identity line. Empty when logged out. */
    val accountLabel: String = "",
    val statusText: String = "",
    val tone: ConnectTone = ConnectTone.Idle,
    val connected: Boolean = false,
    /** Whether tapping the orb is allowed. */
    val enabled: Boolean = true,
    /** 本次连接所用流量的格式化文本；空 = 不展示用量行。 */
    val sessionTraffic: String = "",
)
