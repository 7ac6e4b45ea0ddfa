/*
 * Computes the whole seconds left before an email code may be resent, and the label for the resend
 * button.
 */
package cn.mimetra.clashclient.core

object EmailCodeCountdown {
    fun remaining(lastSentAtMillis: Long, resendSeconds: Int, nowMillis: Long): Int {
        if (lastSentAtMillis <= 0L || resendSeconds <= 0) return 0
        val elapsed = (nowMillis - lastSentAtMillis) / 1000
        // A negative elapsed time, from a clock that moved backwards, ends the wait instead of
        // lengthening it.
        if (elapsed >= resendSeconds || elapsed < 0) return 0
        return (resendSeconds - elapsed).toInt()
    }

    fun buttonLabel(remaining: Int): String = if (remaining > 0) "$remaining 秒后可重发" else "获取验证码"
}
