/*
 * Gates login in debug builds with an account allowlist. The allowlist string is the server's
 * value when non-blank, otherwise a compiled default. It is parsed into a lowercase set, and the
 * trimmed, lowercased email must be a member. Release builds always pass.
 */
package cn.mimetra.clashclient.core

/**
 * 调试版白名单门禁：调试版只允许白名单内的账号登录。
 */
object DebugGate {
    /** 服务端下发的白名单非空就用它，否则回退编译期白名单。 */
    fun effectiveAllowlist(serverValue: String, compiledValue: String = "debug-user@mail.example"): String =
        serverValue.trim().ifEmpty { compiledValue }

    /** 登录前校验：非调试版一律放行；调试版白名单非空时只放行其中邮箱。
     *  返回拦截文案，null 表示放行。 */
    fun checkLogin(
        email: String,
        isDebug: Boolean = false,
        allowlist: String = "debug-user@mail.example",
    ): String? {
        // Release builds return before the allowlist is even parsed.
        if (!isDebug) return null
        // Example: " Alice ,bob;" parses to {alice, bob}. An email of "BOB" then passes, while
        // "carol" gets the rejection message.
        val allow = parseAllowlist(allowlist)
        val account = email.trim().lowercase()
        // 白名单为空时放行
        if (allow.isEmpty() || account in allow) return null
        return "这是调试版，只允许指定账号登录。请安装正式版，或用站长指定的调试账号。"
    }

    /** 逗号/分号/空白分隔、小写去空的白名单集合。 */
    fun parseAllowlist(raw: String): Set<String> =
        raw.split(',', ';', ' ', '\n', '\t')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
}
