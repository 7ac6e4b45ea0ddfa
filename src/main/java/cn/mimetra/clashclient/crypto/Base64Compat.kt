package cn.mimetra.clashclient.crypto

/**
 * 统一的 Base64 编解码工具，使用 Android 内置 [android.util.Base64]。
 * 解码失败统一抛 [CryptoApi.ProtocolException]。
 */
object Base64Compat {
    /** 用系统 Base64 解码字符串（忽略空白字符）。失败抛 [CryptoApi.ProtocolException]。 */
    fun decode(value: String): ByteArray {
        // Embedded newlines and spaces are removed first, so line-wrapped Base64 decodes the same
        // as a single line.
        val cleaned = value.filterNot { it.isWhitespace() }
        // 先去除内嵌空白（如换行），再按 DEFAULT 标志解码。
        return try {
            android.util.Base64.decode(cleaned, android.util.Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            // Malformed input from android.util.Base64 surfaces only as ProtocolException, never
            // as IllegalArgumentException.
            throw CryptoApi.ProtocolException("Base64 解码失败：${error.message}")
        }
    }

    /** 用系统 Base64 编码（无换行，带填充）。 */
    fun encode(bytes: ByteArray): String = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
}
