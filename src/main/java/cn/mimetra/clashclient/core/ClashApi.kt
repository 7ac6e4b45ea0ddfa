/*
 * Pure helpers for a loopback clash_api controller: picking a port and secret, writing them into a
 * JSON config, and building and parsing the per-proxy delay request. An endpoint passed to
 * `injectClashApi` carries the same port and secret that `delayUrl` builds on through its baseUrl.
 */
package cn.mimetra.clashclient.core

import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

/**
 * clash_api 的纯逻辑部分：环回 clash_api 端点 + 延迟测试所需的 URL/解析。
 *
 * 这些函数保持为无 Android 依赖的纯函数，便于单测覆盖。
 */
object ClashApi {
    const val LOOPBACK = "127.0.0.1"

    /** 端口 0 让 OS 分配空闲端口，我们从 ServerSocket 上取出后立刻关闭，端口随后由 sing-box 占上。 */
    fun pickLoopbackPort(): Int = ServerSocket(0, 1, InetAddress.getByName(LOOPBACK)).use { it.localPort }

    /** 生成 32 个 hex 字符的随机 secret。 */
    fun randomSecret(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * 把 clash_api 注入 sing-box 配置：只写 `experimental.clash_api` 的 external_controller / secret，
     * 其它字段不动；根不是对象直接抛。
     */
    fun injectClashApi(configJson: String, endpoint: ClashApiEndpoint): String {
        // The JSONObject constructor throws if the text is not a JSON object.
        val root = JSONObject(configJson)
        // Existing `experimental` and `clash_api` objects are reused so their other keys survive;
        // missing ones are created empty.
        val experimental = root.optJSONObject("experimental") ?: JSONObject()
        val clash = experimental.optJSONObject("clash_api") ?: JSONObject()
        clash.put("external_controller", "$LOOPBACK:${endpoint.port}")
        clash.put("secret", endpoint.secret)
        experimental.put("clash_api", clash)
        root.put("experimental", experimental)
        return root.toString()
    }

    /** URL 路径段 / 查询参数所需的 percent-encoding（含 ASCII 之外字符）。 */
    fun percentEncode(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val out = StringBuilder(bytes.size * 3)
        for (b in bytes) {
            // Masking turns the signed Byte into 0..255, so UTF-8 bytes above 0x7F are not
            // negative.
            val c = b.toInt() and 0xff
            val safe = c in 'A'.code..'Z'.code ||
                c in 'a'.code..'z'.code ||
                c in '0'.code..'9'.code ||
                c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code
            // Only letters, digits and `-._~` pass through. For example, a space becomes `%20`, é
            // becomes `%C3%A9`, and `/` or `?` are escaped so a name cannot alter the path or
            // query.
            if (safe) out.append(c.toChar()) else out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xf])
        }
        return out.toString()
    }

    /** 测延迟的默认目标地址。 */
    const val FALLBACK_TEST_URL = "HTTP://www.gstatic.com/generate_204"

    /** 单次延迟测试的默认超时（毫秒）。 */
    const val FALLBACK_TIMEOUT_MS = 8_000

    /**
     * Example: a proxy named "HK 01" yields `.../proxies/HK%2001/delay?url=...&timeout=8000` when
     * the timeout is 8000.
     */
    fun delayUrl(endpoint: ClashApiEndpoint, name: String, testUrl: String, timeoutMs: Int): String =
        "${endpoint.baseUrl}/proxies/${percentEncode(name)}/delay" +
            "?url=${percentEncode(testUrl)}&timeout=$timeoutMs"

    /** 解析延迟响应的 body（`{"delay":123}`）；非正值 / 解析失败 → null。 */
    fun parseDelay(body: String?): Int? {
        if (body.isNullOrBlank()) return null
        // `optInt` yields 0 for a missing key, so a missing delay, a zero delay and a negative
        // delay all become null, and malformed JSON is caught.
        return try { JSONObject(body).optInt("delay", 0).takeIf { it > 0 } } catch (_: Exception) { null }
    }
}
