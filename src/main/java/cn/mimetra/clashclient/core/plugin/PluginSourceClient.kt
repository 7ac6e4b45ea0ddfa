/*
 * Fetches and parses a plugin source index over HTTP(S), and downloads plugin ZIP packages, checks
 * their SHA-256 against the index entry, then passes them to the store for installation. Both
 * paths open connections through open(), which sets timeouts, redirects and headers, and both cap
 * how many bytes they read. Network and HTTP errors raised while fetching or downloading become
 * Failed results carrying text from describe().
 */
package cn.mimetra.clashclient.core.plugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLException

/**
 * 插件源客户端。
 *
 * 负责把索引拉下来，并把插件包下载下来装进插件库。
 */
class PluginSourceClient(
    private val userAgent: String,
    private val hostVersion: String,
) {
    /** 拉取并解析一个插件源的索引。URL 不规范 / 网络失败 / 解析失败都收敛成 [PluginSourceFetch.Failed]。 */
    fun fetchIndex(sourceUrl: String): PluginSourceFetch {
        val url = sourceUrl.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return PluginSourceFetch.Failed("插件源地址必须以 http:// 或 https:// 开头")
        }
        // 索引给 2 MB 上限，防远端发回过大的内容。
        val body = try {
            readAll(url, limit = PluginSourceParser.MAX_INDEX_BYTES)
        } catch (e: Exception) {
            // Non-2xx statuses and oversize bodies arrive as exceptions from error(), whose
            // message describe() passes through unchanged.
            return PluginSourceFetch.Failed(describe(e))
        }
        // The body is decoded as UTF-8, and the trimmed URL is passed to the parser.
        return when (val parsed = PluginSourceParser.parse(String(body, Charsets.UTF_8), url)) {
            is PluginSourceParse.Ok -> PluginSourceFetch.Ok(parsed.entries, parsed.skipped)
            is PluginSourceParse.Failed -> PluginSourceFetch.Failed(parsed.reason)
        }
    }

    /**
     * 安装 [entry] 对应的插件包。
     *
     * 下载到 [tempDir] 下的一个临时 ZIP，校验 SHA-256 后交给 [PluginStore.install]；
     * 安装完成或失败一律删掉临时文件。
     */
    fun installFromSource(
        entry: PluginSourceEntry,
        store: PluginStore,
        tempDir: File,
    ): InstallResult {
        // Rejects the entry before any directory or network work.
        if (!entry.installable) return InstallResult.Failed("这个插件没有提供校验信息，为安全起见不能安装")
        if (!tempDir.exists() && !tempDir.mkdirs()) return InstallResult.Failed("无法创建下载目录")
        // A random name means two installs sharing tempDir never write to the same file.
        val tmp = File(tempDir, "plugin-${UUID.randomUUID()}.zip")
        return try {
            val actualSha = try {
                download(entry.url, tmp)
            } catch (e: Exception) {
                // This return leaves installFromSource directly; the finally below still deletes
                // any partial file.
                return InstallResult.Failed(describe(e))
            }
            // The case-insensitive comparison accepts an uppercase hash in the index against the
            // lowercase digest.
            if (!actualSha.equals(entry.sha256, ignoreCase = true)) {
                return InstallResult.Failed(
                    "下载内容和索引里的校验值对不上，已丢弃（索引 ${entry.sha256.take(12)}…，实际 ${actualSha.take(12)}…）",
                )
            }
            // The stream is closed by use before finally deletes the file.
            tmp.inputStream().use { stream -> store.install(stream, hostVersion) }
        } finally {
            // runCatching keeps a delete failure from replacing the install result or a pending
            // exception.
            runCatching { tmp.delete() }
        }
    }

    /**
     * 把 [url] 流式写进 [dest]，**边下边算 SHA-256**，返回小写十六进制。
     * 不把整个 ZIP 读进内存；超过 [MAX_ZIP_BYTES] 就中止。
     */
    private fun download(url: String, dest: File): String {
        val conn = open(url)
        try {
            val code = conn.responseCode
            if (code !in 200..299) error("下载失败：HTTP $code")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The check runs before writing, so the chunk that crosses the limit is
                        // never written.
                        if (total > MAX_ZIP_BYTES) error("插件包过大（超过 ${MAX_ZIP_BYTES / 1024 / 1024} MB）")
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            // Each of the 32 digest bytes becomes two hex digits, so -1 becomes "ff" and the
            // result is 64 characters.
            return digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
        } finally {
            conn.disconnect()
        }
    }

    /** GET [url] 返回全部字节（限长 [limit]）。只用于小索引文件；zip 走 [download]。 */
    private fun readAll(url: String, limit: Long): ByteArray {
        val conn = open(url)
        try {
            val code = conn.responseCode
            if (code !in 200..299) error("读取索引失败：HTTP $code")
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input -> copyLimited(input, out, limit) }
            return out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }

    private fun copyLimited(input: InputStream, out: ByteArrayOutputStream, limit: Long) {
        val buf = ByteArray(8192)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // With a limit of 2,097,152 bytes the message reads 2048 KB.
            if (total > limit) error("索引文件过大（超过 ${limit / 1024} KB）")
            out.write(buf, 0, n)
        }
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", userAgent)
        conn.setRequestProperty("Accept", "application/json, application/zip, */*")
        return conn
    }

    /** 把各种网络异常翻成用户能看懂的中文。 */
    private fun describe(e: Exception): String = when (e) {
        is UnknownHostException -> "连不上插件源：域名解析失败（网络或地址写错了）"
        is SocketTimeoutException -> "连插件源超时，稍后再试"
        is ConnectException -> "连不上插件源：拒绝连接"
        is SSLException -> "和插件源建立安全连接失败（证书有问题？）"
        else -> e.message ?: "网络错误"
    }

    private companion object {
        /**
         * Connect timeout is 10 s; the read timeout bounds each wait for data, not the whole
         * transfer.
         */
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 30_000

        /** 单个插件包下载上限。 */
        const val MAX_ZIP_BYTES = 64L * 1024 * 1024
    }
}
