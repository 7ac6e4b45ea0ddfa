/*
 * Fetches each bootstrap URL in turn and collects panel base URLs from the returned text, keeping
 * first-seen order and dropping duplicates. Each line is trimmed, blank, comment and invalid lines
 * are skipped, bare host names get an https scheme, and trailing slashes are removed. A candidate
 * that fails to connect or read adds nothing, so the result can be an empty list, and then
 * fetchPanelBase returns null.
 */
package cn.mimetra.clashclient.api

import java.net.HttpURLConnection
import java.net.URL

/**
 * 从远端引导文件获取面板地址。
 *
 * 远端文件：
 *  - 推荐第一行：https://host[:port][/path]
 *  - 兼容旧格式：host 或 host:port（自动补 https://）
 *  - 空行、# 或 // 注释行、过长/含空白的无效行忽略
 *
 * 拉取结果只作“候选地址”。
 */
object Bootstrap {
    val candidateUrls = listOf(
        "https://gh-proxy.org/https://github.com/example-owner/example-release/raw/refs/heads/main/url",
        "",
        "https://raw.githubusercontent.com/example-owner/example-release/main/url",
    )

    private const val TIMEOUT_MS = 5_000

    /**
     * Accepts dot-separated labels of letters and digits, with hyphens only inside a label, plus
     * an optional port of up to five digits, e.g. panel.example.com:8443.
     */
    private val HOST_PATTERN = Regex("(?i)[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*(:\\d{1,5})?")

    private val IPV4_PATTERN = Regex("\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?")

    fun fetchPanelBase(
        connectionFactory: ((URL) -> HttpURLConnection)? = null,
        candidates: List<String> = candidateUrls,
    ): String? = fetchPanelBases(connectionFactory, candidates).firstOrNull()

    fun fetchPanelBases(
        connectionFactory: ((URL) -> HttpURLConnection)? = null,
        candidates: List<String> = candidateUrls,
    ): List<String> {
        // A LinkedHashSet keeps the order in which bases first appear across candidates and drops
        // a base that several bootstrap files repeat.
        val out = LinkedHashSet<String>()
        for (candidate in candidates) {
            // Any failure here, including a malformed URL or a failed cast, becomes null, so the
            // loop still goes on to the next candidate.
            val text = runCatching {
                val connection = (connectionFactory?.invoke(URL(candidate))
                    ?: URL(candidate).openConnection()) as HttpURLConnection
                connection.apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Cncp-Bootstrap/1.0")
                }
                runCatching {
                    connection.inputStream.bufferedReader().use { it.readText() }
                }
                    .onFailure { connection.disconnect() }
                    .getOrNull()
            }.getOrNull()
            if (text != null) out.addAll(parsePanelBases(text))
        }
        return out.toList()
    }

    fun parsePanelBases(text: String): List<String> {
        val out = LinkedHashSet<String>()
        // parsePanelBase returns only the first valid line of its input, so it is fed one line at
        // a time here to keep every valid line.
        for (line in text.lines()) {
            parsePanelBase(line)?.let(out::add)
        }
        return out.toList()
    }

    fun parsePanelBase(text: String): String? {
        for (line in text.lines()) {
            val trimmed = line.trim().trimStart('\uFEFF')
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//")) continue
            // 含空白或过长的行不接受。
            if (trimmed.any { it.isWhitespace() } || trimmed.length > 200) continue
            val normalized = when {
                trimmed.startsWith("https://") -> trimmed
                HOST_PATTERN.matches(trimmed) && !IPV4_PATTERN.matches(trimmed) ->
                    "https://$trimmed"
                else -> continue
            }
            return normalized.trimEnd('/')
        }
        return null
    }
}
