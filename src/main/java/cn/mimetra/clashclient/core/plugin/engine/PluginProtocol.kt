/*
 * Sorts each line a plugin writes into a reply, a host call, a notice or a log, and builds the
 * JSON lines the host writes back. parse checks shapes in a fixed order, so the first match wins.
 * Every builder goes through parseObject, so malformed parameter text becomes an empty object and
 * never throws. Host requests and their replies are matched by id, while plugin calls to the host
 * and the host's answers are matched by call.
 */
package cn.mimetra.clashclient.core.plugin.engine

import org.json.JSONObject

/**
 * 插件与宿主之间按行传输的 JSON-RPC 协议。
 *
 * 每一行 JSON 解释成下面几类之一：
 *
 * - **响应**：`{"id": N, "result"|"error"}`。
 * - **反向调用**：`{"call": M, "method": ..., "params": ...}`，插件请求宿主做事。
 * - **通知**：`{"id": N, "method": "notify", "params": ...}`。
 * - **日志**：`log` 取 `params.message`；其余解析不了或认不出的行都当日志。
 *
 * 单例：纯函数，没有状态。
 */
object PluginProtocol {

    /** 协议版本。 */
    const val API_VERSION = "1.0"

    /**
     * These are method names the host puts in the method field of its requests; task also uses
     * METHOD_TASK.
     */
    const val METHOD_GET_NODES = "getNodes"
    const val METHOD_GET_RULES = "getRules"
    const val METHOD_TRANSFORM = "transform"
    const val METHOD_SELECT = "select"
    const val METHOD_TASK = "task"
    const val METHOD_LIST_SUBSCRIPTIONS = "listSubscriptions"
    const val METHOD_TEST = "test"

    /**
     * parse uses this method value to recognise a notice line.
     */
    const val NOTIFY = "notify"

    /** 单行长度上限，超过的整行忽略。 */
    const val MAX_LINE_LENGTH = 1_000_000

    /** 当成日志记录时，原始行最多保留的字符数。 */
    private const val TRUNCATED_LENGTH = 200

    /**
     * @return 解释后的那一行。不是合法 JSON 的行原样当日志返回。
     */
    internal fun parse(raw: String): PluginLine {
        val line = raw.trim()
        if (line.isEmpty()) return PluginLine.Log("")
        // The check uses the trimmed length. A line of 1,000,001 characters is logged only as a
        // note with its length, not its content.
        if (line.length > MAX_LINE_LENGTH) {
            return PluginLine.Log("插件输出了一行超长内容（${line.length} 字符），已忽略")
        }
        // The JSONObject constructor also rejects arrays and bare values, so a line such as [1,2]
        // is kept whole as a log.
        val json = try {
            JSONObject(line)
        } catch (e: Exception) {
            return PluginLine.Log(line)
        }

        // 带 id 且带 result 或 error 的是对宿主请求的响应。
        if (json.has("id") && (json.has("result") || json.has("error"))) {
            // A missing or non-numeric id becomes -1. The result is turned into text with
            // toString, so {"id":3,"result":{"ok":true}} yields Reply(3, "{\"ok\":true}", null). A
            // missing error key counts as null, just like an explicit null.
            return PluginLine.Reply(
                json.optLong("id", -1L),
                json.takeIf { it.has("result") }?.get("result")?.toString(),
                // An explicit "error": null (JSON-RPC 1.0 style) is no error.
                json.takeIf { !it.isNull("error") }?.let(::readError),
            )
        }

        // optString returns an object params value as its JSON text, and a missing params field
        // becomes "{}".
        if (json.has("call") && json.has("method")) {
            return PluginLine.HostCall(
                json.optLong("call", -1L),
                json.optString("method"),
                json.optString("params").ifBlank { "{}" },
            )
        }

        // A notify line without an id fails this check and ends up as a truncated log at the
        // bottom.
        if (json.has("id") && json.optString("method") == NOTIFY) {
            return PluginLine.Notice(
                json.optLong("id", -1L),
                json.optString("params").ifBlank { "{}" },
            )
        }

        // A log line needs no id; it is matched by method alone.
        if (json.optString("method") == "log") {
            val message = json.optJSONObject("params")?.optString("message").orEmpty()
            // 没有 message 时记下原始行的开头，不记成空白一行
            return PluginLine.Log(message.ifBlank { line.take(TRUNCATED_LENGTH) })
        }

        // Anything else, such as a valid object with an unknown method, is kept as its first 200
        // characters.
        return PluginLine.Log(line.take(TRUNCATED_LENGTH))
    }

    /** 包一层成请求行。 */
    fun request(id: Long, method: String, paramsJson: String): String =
        JSONObject().put("id", id).put("method", method).put("params", parseObject(paramsJson))
            .toString()

    /**
     * 钩子事件。[hostJson] 是宿主快照。
     * 协议里是 `{"id","method":"hook","params":{"event","host"}}`。
     */
    fun hook(id: Long, event: String, hostJson: String): String = JSONObject()
        .put("id", id)
        .put("method", "hook")
        .put(
            "params",
            JSONObject().put("event", event).put("host", parseObject(hostJson))
        )
        .toString()

    /**
     * 插件贡献的操作。[input] 原样作为字符串传过去。
     */
    fun invoke(id: Long, actionId: String, input: String, hostJson: String): String = JSONObject()
        .put("id", id)
        .put("method", "invoke")
        .put(
            "params",
            JSONObject().put("action", actionId).put("input", input).put("host", parseObject(hostJson))
        )
        .toString()

    /** 任务调用：`{"id","method":"task","params":{"id","host"}}`。 */
    fun task(id: Long, taskId: String, hostJson: String): String = JSONObject()
        .put("id", id)
        .put("method", METHOD_TASK)
        .put("params", JSONObject().put("id", taskId).put("host", parseObject(hostJson)))
        .toString()

    /**
     * 能力调用。[paramsJson] 为空白时不带 `params` 字段。
     */
    fun capability(id: Long, method: String, paramsJson: String = ""): String {
        val json = JSONObject().put("id", id).put("method", method)
        // When params is not blank but is malformed, the field is still sent, as "params":{}.
        if (paramsJson.isNotBlank()) json.put("params", parseObject(paramsJson))
        return json.toString()
    }

    /** 对插件反向调用的成功回复，用 `call` 对上那次调用。 */
    fun hostResult(callId: Long, resultJson: String): String = JSONObject()
        .put("call", callId)
        .put("result", parseObject(resultJson))
        .toString()

    /** 对插件反向调用的失败回复。 */
    fun hostError(callId: Long, message: String): String = JSONObject()
        .put("call", callId)
        .put("error", JSONObject().put("message", message))
        .toString()

    /**
     * This replies to a request the plugin made. With the default argument it gives
     * {"id":N,"result":{}}.
     */
    fun result(id: Long, resultJson: String = "{}"): String = JSONObject()
        .put("id", id)
        .put("result", parseObject(resultJson))
        .toString()

    /**
     * The message is wrapped in an object, which is the same shape readError reads back.
     */
    fun error(id: Long, message: String): String = JSONObject()
        .put("id", id)
        .put("error", JSONObject().put("message", message))
        .toString()

    /**
     * 空白或解析不了的 JSON 都兜成一个空对象，不抛异常。
     */
    private fun parseObject(json: String): JSONObject = try {
        // Valid JSON that is not an object, such as an array, also falls back to an empty object.
        if (json.isBlank()) JSONObject() else JSONObject(json)
    } catch (e: Exception) {
        JSONObject()
    }

    private fun readError(json: JSONObject): String {
        // For example, {"message":"bad"} gives "bad", an object without a message gives its own
        // JSON text, and a plain string "oops" gives "oops".
        return when (val error = json.opt("error")) {
            is JSONObject -> error.optString("message").ifBlank { error.toString() }
            null -> "插件返回了错误"
            else -> error.toString()
        }
    }
}
