package cn.mimetra.clashclient.core.plugin

import java.security.MessageDigest
import java.util.Locale

/** sha256 指纹的形状：小写、64 位十六进制。 */
val SHA256_RE = Regex("^[0-9a-f]{64}$")

/**
 * 字节的小写 sha256 十六进制串。
 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { b -> "%02x".format(Locale.ROOT, b.toInt() and 0xff) }
