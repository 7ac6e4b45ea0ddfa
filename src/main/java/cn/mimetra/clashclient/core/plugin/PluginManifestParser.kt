/*
 * Turns manifest text into a checked PluginManifest or a ManifestResult.Invalid message. First,
 * JSONC comments and trailing commas are stripped and a JSONObject is built. The required fields
 * are then checked one by one, and the first failure is returned. Optional arrays are parsed with
 * unknown or blank entries dropped. Actions and tasks are cross-checked against the declared
 * capabilities before Ok is built.
 */
package cn.mimetra.clashclient.core.plugin

import org.json.JSONObject

private const val MAX_NAME_LENGTH = 64

private const val MAX_DESCRIPTION_LENGTH = 512

private const val MAX_ENTRY_LENGTH = 128

/**
 * The first character must be a lowercase letter or digit, followed by 5 to 63 more characters, so
 * ids are 6 to 64 long. For example, "my.plugin" matches, and "Abc123" fails on the uppercase A.
 */
private val ID_PATTERN = Regex("^[a-z0-9][a-z0-9._-]{5,63}$")

/**
 * Needs two to four numeric dot-separated parts, plus an optional suffix of 1 to 16 characters
 * after "-" or "+". For example, "1.0.0" and "1.0.0-beta.1" match, while "1" fails.
 */
private val VERSION_PATTERN = Regex("^\\d+(\\.\\d+){1,3}([-+][0-9A-Za-z.-]{1,16})?$")

fun parsePluginManifest(text: String): ManifestResult {
    val json = try {
        // Any exception from the constructor, including text that is not a JSON object, becomes an
        // Invalid result that carries the parser message.
        JSONObject(stripJsonNoise(text))
    } catch (e: Exception) {
        return ManifestResult.Invalid("清单不是合法的 JSON：${e.message ?: "解析失败"}")
    }
    return parsePluginManifest(json)
}

/**
 * 去掉 JSONC 注释与尾随逗号。
 */
fun stripJsonNoise(raw: String): String {
    val out = StringBuilder(raw.length)
    var i = 0
    var inString = false
    var escape = false
    while (i < raw.length) {
        val c = raw[i]
        if (inString) {
            out.append(c)
            // The character after a backslash is copied without ending the string, so an escaped
            // quote does not close it.
            if (escape) {
                escape = false
            } else if (c == '\\') {
                escape = true
            } else if (c == '"') {
                inString = false
            }
            i++
            continue
        }
        when {
            c == '"' -> { inString = true; out.append(c); i++ }
            c == '/' && i + 1 < raw.length && raw[i + 1] == '/' -> {
                // 行注释：跳到行尾
                i += 2
                // Stops on the newline without consuming it; the newline is then copied by the
                // else branch on the next pass.
                while (i < raw.length && raw[i] != '\n') i++
            }
            c == '/' && i + 1 < raw.length && raw[i + 1] == '*' -> {
                i += 2
                while (i + 1 < raw.length && !(raw[i] == '*' && raw[i + 1] == '/')) i++
                i = minOf(i + 2, raw.length)
            }
            c == ',' -> {
                // 尾随逗号：下一个非空白是 } 或 ] 时丢弃
                var j = i + 1
                while (j < raw.length && raw[j].isWhitespace()) j++
                if (j < raw.length && (raw[j] == '}' || raw[j] == ']')) {
                    i++
                } else {
                    out.append(c); i++
                }
            }
            else -> { out.append(c); i++ }
        }
    }
    return out.toString()
}

private fun parsePluginManifest(json: JSONObject): ManifestResult {
    // optString yields an empty string for a missing key, so a missing id fails the pattern.
    // Fields are checked in a fixed order: id, name, version, entry, description, then
    // minHostVersion.
    val id = json.optString("id").trim()
    if (!ID_PATTERN.matches(id)) {
        return ManifestResult.Invalid("id 不合法（6~64 位小写字母/数字，可用 . _ -）")
    }
    val name = json.optString("name").trim()
    if (name.isEmpty()) return ManifestResult.Invalid("缺少 name")
    // The length is counted in UTF-16 chars, not in displayed characters.
    if (name.length > MAX_NAME_LENGTH) return ManifestResult.Invalid("name 过长（最多 ${MAX_NAME_LENGTH} 字）")
    val version = json.optString("version").trim()
    if (!VERSION_PATTERN.matches(version)) return ManifestResult.Invalid("version 不合法（例如 1.0.0）")
    val entry = json.optString("entry").trim()
    val entryError = validateEntry(entry)
    if (entryError != null) return ManifestResult.Invalid(entryError)

    val author      = json.optString("author").trim()
    val description = json.optString("description").trim()
    if (description.length > MAX_DESCRIPTION_LENGTH) {
        return ManifestResult.Invalid("description 过长（最多 ${MAX_DESCRIPTION_LENGTH} 字）")
    }
    val minHostVersion = json.optString("minHostVersion").trim()
    // minHostVersion is optional, so an empty value is accepted and only a non-empty one must
    // match the pattern.
    if (minHostVersion.isNotEmpty() && !VERSION_PATTERN.matches(minHostVersion)) {
        return ManifestResult.Invalid("minHostVersion 不合法（例如 1.3.40）")
    }

    val capabilities = parseCapabilities(json)
    val hooks        = parseHooks(json)
    val actions      = parseActions(json)
    val tasks        = parseTasks(json)
    // Each validate call returns an error string or null. Actions are checked before tasks, so an
    // action error hides any task error.
    PluginActions.validate(capabilities, actions)?.let { return ManifestResult.Invalid(it) }
    PluginTasks.validate(capabilities, tasks)?.let { return ManifestResult.Invalid(it) }

    // Permissions are parsed only while building the result, so they can never make the manifest
    // Invalid; bad entries are just dropped.
    return ManifestResult.Ok(
        PluginManifest(
            id = id,
            name = name,
            version = version,
            entry = entry,
            author = author,
            description = description,
            capabilities = capabilities,
            hooks = hooks,
            actions = actions,
            tasks = tasks,
            minHostVersion = minHostVersion,
            permissions = parsePermissions(json),
            systemPermissions = parseSystemPermissions(json),
        )
    )
}

/** 解析 [systemPermissions] 数组并去重、规范化。 */
private fun parseSystemPermissions(json: JSONObject): List<String> {
    val arr = json.optJSONArray("systemPermissions") ?: return emptyList()
    // The LinkedHashSet collapses entries that canonicalize to the same value and keeps first-seen
    // order; a null from canonicalize drops the entry.
    val out = LinkedHashSet<String>(arr.length())
    for (i in 0 until arr.length()) {
        PluginSystemPermission.canonicalize(arr.optString(i))?.let { out.add(it) }
    }
    return out.toList()
}

/** 解析 [permissions] 数组并去重、规范化。 */
private fun parsePermissions(json: JSONObject): List<String> {
    val arr = json.optJSONArray("permissions") ?: return emptyList()
    val out = LinkedHashSet<String>(arr.length())
    for (i in 0 until arr.length()) {
        PluginPermission.canonicalize(arr.optString(i))?.let { out.add(it) }
    }
    return out.toList()
}

/** 解析 [actions] 数组；整体校验交给 [PluginActions.validate]。 */
private fun parseActions(json: JSONObject): List<PluginAction> {
    val arr = json.optJSONArray("actions") ?: return emptyList()
    val out = ArrayList<PluginAction>(arr.length())
    for (i in 0 until arr.length()) {
        // Non-object entries are skipped silently, and fields are stored as read, with checks left
        // to PluginActions.validate.
        val o = arr.optJSONObject(i) ?: continue
        out.add(
            PluginAction(
                id          = o.optString("id").trim(),
                title       = o.optString("title").trim(),
                description = o.optString("description").trim(),
                kind        = PluginActionKind.fromWire(o.optString("kind")),
                placeholder = o.optString("placeholder").trim(),
                confirm     = o.optBoolean("confirm", false),
                confirmText = o.optString("confirmText").trim(),
            )
        )
    }
    return out
}

private fun parseCapabilities(json: JSONObject): List<String> {
    val arr = json.optJSONArray("capabilities") ?: return emptyList()
    val out = LinkedHashSet<String>()
    for (i in 0 until arr.length()) {
        val raw = arr.optString(i).trim()
        if (raw.isEmpty()) continue
        // Values that normalize returns as null are dropped, and duplicates after normalizing are
        // kept once.
        PluginCapabilities.normalize(raw)?.let { out.add(it) }
    }
    return out.toList()
}

private fun parseHooks(json: JSONObject): List<String> {
    val arr = json.optJSONArray("hooks") ?: return emptyList()
    val out = LinkedHashSet<String>()
    for (i in 0 until arr.length()) {
        // Lowercasing makes "OnStart" and "onstart" the same hook.
        val h = arr.optString(i).trim().lowercase()
        if (h.isEmpty()) continue
        if (h in PluginHooks.KNOWN) out.add(h)   // 未知 hook 忽略
        // 最多保留 8 个 hook
        if (out.size >= PluginHooks.MAX_EVENTS) break
    }
    return out.toList()
}

/** 解析 [tasks] 数组；整体校验交给 [PluginTasks.validate]。 */
private fun parseTasks(json: JSONObject): List<PluginTask> {
    val arr = json.optJSONArray("tasks") ?: return emptyList()
    val out = ArrayList<PluginTask>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id").trim()
        // Tasks without an id are dropped. everySeconds falls back to 0 when it is missing or not
        // numeric, and its range is checked later.
        if (id.isEmpty()) continue
        out.add(PluginTask(id = id, everySeconds = o.optInt("everySeconds", 0)))
    }
    return out
}

private fun validateEntry(entry: String): String? {
    if (entry.isEmpty()) return "缺少 entry"
    if (entry.length > MAX_ENTRY_LENGTH) return "entry 过长"
    // 禁止绝对路径 / 反斜杠
    if (entry.startsWith("/") || entry.contains('\\')) return "entry 必须是包内相对路径"
    if (entry.contains(':')) return "entry 不能包含盘符"
    // 禁止路径穿越
    if (entry.split('/').any { it == ".." }) return "entry 不能包含 .."
    return null
}
