package cn.mimetra.clashclient.core.plugin

/** 插件源索引里的一项——"这个插件存在，去这里下"。 */
data class PluginSourceEntry(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    val homepage: String,
    val url: String,
    val sha256: String,
    val capabilities: List<String>,
) {
    /** url 以 http 开头且 sha256 格式有效才能装。 */
    val installable: Boolean get() = url.startsWith("http") && SHA256_RE.matches(sha256)
}
