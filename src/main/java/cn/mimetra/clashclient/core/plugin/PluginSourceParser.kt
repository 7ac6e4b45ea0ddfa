/*
 * Turns plugin index JSON into a parse result, reading at most MAX_ENTRIES items from a "plugins"
 * or "modules" array. Each object goes through readEntry, which needs id, name, version and a
 * download reference. That reference is resolved against the source URL by resolveRelative, and
 * the entry is kept only if the result is http or https. Rejected items and items past the cap add
 * to the skipped count, and an index that keeps nothing becomes a failure.
 */
package cn.mimetra.clashclient.core.plugin

import org.json.JSONArray
import org.json.JSONObject

object PluginSourceParser {

    /** 单份索引最多收的条目数。 */
    const val MAX_ENTRIES = 200

    /** 索引的字节数上限。 */
    const val MAX_INDEX_BYTES: Long = 2L * 1024 * 1024

    /**
     * [sourceUrl] 是让相对 download 路径能解析成绝对 URL 用的。
     * 缺必填字段的条目计入 skipped，不让整份索引失败。
     */
    fun parse(json: String, sourceUrl: String?): PluginSourceParse {
        val root = runCatching { JSONObject(json) }.getOrElse { e ->
            return PluginSourceParse.Failed("索引不是合法的 JSON：${e.message ?: "解析失败"}")
        }
        // If "plugins" is an array, it wins even when empty; "modules" is read only when "plugins"
        // is absent or not an array.
        val list = root.optJSONArray("plugins") ?: root.optJSONArray("modules")
        if (list == null) return PluginSourceParse.Failed("索引里没有 plugins 或 modules 列表")

        val out = ArrayList<PluginSourceEntry>(minOf(list.length(), MAX_ENTRIES))
        val take = minOf(list.length(), MAX_ENTRIES)
        var skipped = 0
        for (i in 0 until take) {
            val obj = list.optJSONObject(i)
            val entry = if (obj != null) readEntry(obj, sourceUrl) else null
            if (entry == null) skipped++ else out += entry
        }
        // Items past the cap are counted without being read: 250 items with 3 bad among the first
        // 200 gives skipped = 53.
        if (list.length() > MAX_ENTRIES) skipped += list.length() - MAX_ENTRIES
        // Fails even when items were only skipped, so Ok always holds at least one entry.
        if (out.isEmpty()) {
            return PluginSourceParse.Failed(
                if (skipped > 0) "索引里的 $skipped 条插件都缺必需字段" else "索引里没有插件",
            )
        }
        return PluginSourceParse.Ok(out, skipped)
    }

    private fun readEntry(obj: JSONObject, sourceUrl: String?): PluginSourceEntry? {
        // optString gives an empty string for absent keys, so missing and blank fields both fail
        // the check below.
        val id = obj.optString("id").trim()
        val name = obj.optString("name").trim()
        val version = obj.optString("version").trim()
        // 优先 url，备选 download。
        val ref = obj.optString("url").trim().ifEmpty { obj.optString("download").trim() }
        if (id.isEmpty() || name.isEmpty() || version.isEmpty() || ref.isEmpty()) return null
        val url = resolveRelative(sourceUrl, ref)
        // URL 必须是 http(s)，解析不成绝对地址的相对路径在这里就跳过。
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        return PluginSourceEntry(
            id = id,
            name = name,
            version = version,
            description = obj.optString("description").trim(),
            author = obj.optString("author").trim(),
            homepage = obj.optString("homepage").trim(),
            url = url,
            sha256 = obj.optString("sha256").trim().lowercase(),
            capabilities = readCapabilities(obj.optJSONArray("capabilities")),
        )
    }

    private fun readCapabilities(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (j in 0 until arr.length()) {
            val s = arr.optString(j).trim()
            if (s.isNotEmpty()) out += s
        }
        return out
    }

    /**
     * 把下载 URL 解析成绝对形式。绝对 URL 原样过，相对路径按源 base 解析，
     * 不存在的 base 就原样返回（字面路径）。
     */
    fun resolveRelative(sourceUrl: String?, ref: String): String {
        val r = ref.trim()
        if (r.isEmpty()) return r
        if (r.startsWith("http://") || r.startsWith("https://")) return r
        val base = sourceUrl?.trim().orEmpty()
        if (base.isEmpty()) return r
        // A base with no path after its host ("https://host") is its own origin.
        val pathStart = base.indexOf('/', base.indexOf("://").let { if (it < 0) 0 else it + 3 })
        val baseDir = if (base.endsWith("/") || pathStart < 0) base else base.substringBeforeLast('/', base)
        val baseDirSlash = if (baseDir.endsWith("/")) baseDir else "$baseDir/"
        // 路径以 / 开头，挂到 base 的 origin 上才对（"/hello-theme.yaml" 应落到
        // host 根，不是被 base 目录截断）。
        return if (r.startsWith("/")) runCatching {
            // Without a scheme there is no origin to attach to, so the path is returned unchanged.
            val schemeEnd = baseDirSlash.indexOf("://").takeIf { it >= 0 } ?: return@runCatching null
            val hostEnd = baseDirSlash.indexOf('/', schemeEnd + 3).takeIf { it >= 0 }
                ?: baseDirSlash.length - 1 // 没有 path，base 本身就是 origin
            baseDirSlash.substring(0, hostEnd) + r
        }.getOrNull() ?: r else baseDirSlash + r.removePrefix("./")
    }
}
