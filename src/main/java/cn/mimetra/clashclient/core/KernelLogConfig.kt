package cn.mimetra.clashclient.core

import org.json.JSONObject

/**
 * 内核日志配置（可测的纯逻辑）。
 *
 * 设置 sing-box 配置中的日志级别，并把 x/log 级别码转为名称。
 */
object KernelLogConfig {
    /** 内核日志行使用的 logcat 标签。 */
    const val TAG = "sing-box"

    /**
     * 把 `level` 写入配置 JSON 的 `log` 块（不存在则创建，已有级别会被覆盖），
     * 同时开启时间戳。
     */
    fun injectLogLevel(configJson: String, level: String = "debug"): String {
        // Throws JSONException if the input is not a JSON object. The output is re-serialised
        // compactly.
        val root = JSONObject(configJson)
        // Other keys already in the log block are kept; only level and timestamp are overwritten.
        val log = root.optJSONObject("log") ?: JSONObject()
        log.put("level", level)
        log.put("timestamp", true)
        root.put("log", log)
        return root.toString()
    }

    /** 将 x/log 级别码（0=PANIC … 5=DEBUG，其余=TRACE）转为名称。 */
    fun levelName(level: Int): String = when (level) {
        0 -> "PANIC"
        1 -> "FATAL"
        2 -> "ERROR"
        3 -> "WARN"
        4 -> "INFO"
        5 -> "DEBUG"
        else -> "TRACE"
    }
}
