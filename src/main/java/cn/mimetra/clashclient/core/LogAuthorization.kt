package cn.mimetra.clashclient.core

/**
 * 日志授权（可测的纯逻辑）。
 *
 * 由后端下发的可空开关决定：默认允许，仅在明确为 `false` 时禁用。
 */
object LogAuthorization {

    /**
     * 默认行为：除非后端明确返回 `false`，否则一律允许。
     */
    fun defaultOn(serverValue: Boolean?): Boolean = serverValue != false

    /**
     * 原样返回三态决定：`null`→未决策；`false`→不允许；`true`→允许。
     */
    fun decide(serverValue: Boolean?): Boolean? = serverValue

    /**
     * 日志落盘放行闸门：调试包**或**开启诊断日志**或**后端授权，任一即放行。
     */
    fun shouldPersist(isDebugBuild: Boolean, diagnostic: Boolean, authorized: Boolean) =
        isDebugBuild || diagnostic || authorized
}
