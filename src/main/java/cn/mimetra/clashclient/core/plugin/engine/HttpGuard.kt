/*
 * Validates outbound request URLs. checkUrl trims and parses the text with URI, requires an http
 * or https scheme and a host, then passes the host to checkHost. checkHost rejects listed local
 * names and any name ending in .localhost. If the host parses as an IP literal, isBlockedAddress
 * tests the platform's address flags, then IPv4 or IPv6 byte ranges. Each check returns null to
 * pass or a message to reject.
 */
package cn.mimetra.clashclient.core.plugin.engine

import java.net.InetAddress
import java.net.URI

/**
 * `http` 服务的 SSRF 围栏：协议白名单 + 本机/内网地址黑名单。
 *
 * 校验通过返回 null，否则返回给用户看的拒绝原因（包含原始输入）。
 */
object HttpGuard {

    /** 允许的请求头名（小写）。 */
    val ALLOWED_HEADERS = setOf("content-type", "accept")

    /** 对 url 做语义校验。校验通过返回 null，否则返回给用户看的拒绝原因。 */
    fun checkUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return "url 不能为空"
        val uri = try {
            URI(trimmed)
        } catch (e: Exception) {
            // Echoed input is cut to 120 characters.
            return "url 不是合法的地址：" + trimmed.take(120)
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            // A URL without a scheme, such as "example.com/x", has a null scheme and is reported
            // as 空.
            return "只允许 http 与 https，收到的是「${uri.scheme ?: "空"}」"
        }
        val host = uri.host?.trim().orEmpty()
        if (host.isEmpty()) return "url 里没有主机名：" + trimmed.take(120)
        return checkHost(host)
    }

    /**
     * 只校验主机名部分：先按已知本机主机名拒绝，再把 IP 字面量交给 [isBlockedAddress] 判定。
     */
    fun checkHost(host: String): String? =
        when {
            // The host is trimmed, lowercased and stripped of trailing dots, so "LOCALHOST."
            // matches "localhost".
            host.trim().lowercase().trimEnd('.').isEmpty() -> "url 里没有主机名"
            host.trim().lowercase().trimEnd('.').let { it in BLOCKED_NAMES || it.endsWith(".localhost") } -> "不允许访问本机地址：$host"
            else -> {
                val literal = parseLiteralAddress(host.trim().lowercase().trimEnd('.'))
                when {
                    // Only IP literals get range checks; a name not in BLOCKED_NAMES returns null
                    // here.
                    literal != null && isBlockedAddress(literal) -> "不允许访问内网地址：$host"
                    else -> null
                }
            }
        }

    /** 一个已解析地址是否属于本机/内网/保留网段。 */
    fun isBlockedAddress(address: InetAddress): Boolean =
        when {
            address.isAnyLocalAddress -> true
            address.isLoopbackAddress -> true
            address.isLinkLocalAddress -> true
            address.isSiteLocalAddress -> true
            address.isMulticastAddress -> true
            // The byte length picks the family: 4 bytes for IPv4, 16 for IPv6.
            address.address.size == 4 -> isBlockedIpv4(address.address)
            address.address.size == 16 -> isBlockedIpv6(address.address)
            else -> true
        }

    internal fun isBlockedIpv4(b: ByteArray): Boolean {
        val o1 = b[0].toInt() and 0xFF
        val o2 = b[1].toInt() and 0xFF
        return when {
            o1 == 0 -> true
            o1 == 10 -> true
            o1 == 127 -> true
            o1 == 169 && o2 == 0xFE -> true
            o1 == 172 && (b[1].toInt() and 0xF0) == 0x10 -> true
            o1 == 192 && o2 == 168 -> true
            o1 == 192 && o2 == 0 && (b[2].toInt() and 0xFF) == 0 -> true
            o1 == 100 && (b[1].toInt() and 0xC0) == 0x40 -> true
            o1 == 198 && (o2 == 18 || o2 == 19) -> true
            // First octets from 224 through 255 are blocked.
            o1 >= 224 -> true
            else -> false
        }
    }

    internal fun isBlockedIpv6(b: ByteArray): Boolean {
        // IPv4 映射地址（::ffff:a.b.c.d）按 IPv4 规则判定
        if (b.sliceArray(0..9).all { it == 0.toByte() } &&
            (b[10] == 0xFF.toByte()) && (b[11] == 0xFF.toByte())
        )
            return isBlockedIpv4(b.copyOfRange(12, 16))
        // 前 15 字节全零：:: 或 ::1
        if (b.take(15).all { it == 0.toByte() }) return true
        val o1 = b[0].toInt() and 0xFF
        return when {
            // Blocks fe80::/10; the next line blocks fc00::/7.
            o1 == 0xFE && ((b[1].toInt() and 0xC0) == 0x80) -> true
            (b[0].toInt() and 0xFE) == 0xFC -> true
            o1 == 0xFF -> true
            // Only 2000::/3 passes; every other prefix is blocked.
            o1 in 0x20..0x3F -> false  // 2000::/3 公网单播
            else -> true
        }
    }

    /** 按名字直接拒绝的本机/元数据主机名。 */
    private val BLOCKED_NAMES = setOf(
        "localhost", "ip6-localhost", "ip6-loopback",
        "metadata", "metadata.google.internal",
    )

    /** 把 host 当 IP 字面量解析成地址；看起来不像字面量时返回 null。 */
    internal fun parseLiteralAddress(host: String): InetAddress? {
        val h = host.removePrefix("[").removeSuffix("]")
        // A host must contain a digit, so plain names like "example" are never resolved.
        if (h.none { it.isDigit() }) return null
        if (!h.all { it.isDigit() || it == '.' || it == ':' || it in "abcdefABCDEF" }) return null
        // A host also needs a dot or colon, so a hex-only token like "beef1" counts as a name.
        if (!h.contains('.') && !h.contains(':')) return null
        return try {
            InetAddress.getByName(h)
        } catch (e: Exception) {
            // If getByName fails, the host is treated as a name, not a literal.
            null
        }
    }

    /** body 上限（1 MiB）。 */
    const val MAX_BODY_BYTES = 1 shl 20

    /** 超时（毫秒）。 */
    const val TIMEOUT_MS = 15_000
}
