package cn.mimetra.clashclient.core.plugin.engine

import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 脚本向宿主申请的服务：**当前只允许两个**（`snapshot` 与 `http`），其余概不响应。
 *
 * [handle] 按服务名分派：
 *  - `snapshot` “状态快照”：每次调用都现取 [snapshot]、不缓存；
 *  - `http` “HTTP 请求”：受 [HttpGuard] 约束（校验 url、方法闭集、净化请求头，解析主机名后复检地址），
 *    经注入的 [HttpFetcher] 发出。
 *
 * 状态快照以 [JSONObject] 闭包注入，HTTP 传输以 [HttpFetcher] 接口注入，主机名解析以 [resolver] 注入，均可替换。
 *
 * @param snapshot 返回「状态快照」JSON 的来源（为 null 时 snapshot 服务回报未就绪）
 * @param fetcher 发起脚本请求用的传输（默认 [DefaultHttpFetcher]）
 * @param resolver 主机名解析（默认系统 [InetAddress.getAllByName]）；供“解析后复检”拿真实地址判黑名单。
 */
class HostServices(
    private val snapshot: (() -> JSONObject)? = null,
    private val fetcher: HttpFetcher = DefaultHttpFetcher(),
    private val resolver: (String) -> List<InetAddress> = { host -> InetAddress.getAllByName(host).toList() },
) {

    /**
     * 处理脚本的一次服务调用，结果以 [HostReply] 返回；校验不过回 [HostReply.Error]。
     */
    suspend fun handle(method: String, paramsJson: String): HostReply {
        // Trim and lowercase let " HTTP " match; a blank name gets its own message.
        return when (method.trim().lowercase()) {
            "snapshot" -> snapshotReply()
            "http" -> httpReply(paramsJson)
            "" -> HostReply.Error("call 里缺少 method")
            // 未知方法一律退回，明示边界。
            else -> HostReply.Error("不认识的服务名「${method.take(60)}」（只支持 snapshot 与 http）")
        }
    }

    /** 取状态快照；未注入 → 明示；取快照失败 → 透传可读原因。 */
    private fun snapshotReply(): HostReply {
        val src = snapshot
            ?: return HostReply.Error("客户端还没准备好状态快照，稍后再试")
        // A throwing supplier yields its message, or the exception class name when there is none.
        return runCatching { src() }.fold(
            onSuccess = { HostReply.Ok(it.toString()) },
            onFailure = { HostReply.Error("读取状态快照失败：${it.message ?: it.javaClass.simpleName}") },
        )
    }

    /**
     * 脚本 HTTP 请求闸门：
     *  1. 解析参数 JSON，`url` 交 [HttpGuard.checkUrl] 校验；
     *  2. 方法限于 [ALLOWED_METHODS]，请求头只收 [HttpGuard.ALLOWED_HEADERS] 内的，GET / HEAD 不带请求体；
     *  3. 在 IO 调度器上解析主机名，逐个过 [HttpGuard.isBlockedAddress] 判黑名单——堵 DNS-rebinding
     *     （域名看着公，落点却是内网地址的伪装）；
     *  4. 经 [HttpFetcher] 发出：成功转为 `{status, body, truncated}` JSON，失败透传原因。
     *
     * 任一步校验不过 → [HostReply.Error] 明示可读原因；只有真发出并拿到响应才回 [HostReply.Ok]。
     */
    private suspend fun httpReply(paramsJson: String): HostReply {
        // Blank params become an empty object, which leaves url empty for checkUrl to reject.
        val root = runCatching { if (paramsJson.isBlank()) JSONObject() else JSONObject(paramsJson) }
            .getOrNull()
            ?: return HostReply.Error("http 的参数不是合法 JSON")

        val url = root.optString("url").trim()
        // 第一道：url 本身的校验。
        HttpGuard.checkUrl(url)?.let { return HostReply.Error(it) }

        // An absent key, an explicit empty string and whitespace all fall back to GET; case is
        // normalised, so "post" is accepted as POST.
        val method = root.optString("method", "GET").trim().uppercase().ifEmpty { "GET" }
        if (method !in ALLOWED_METHODS) {
            return HostReply.Error("只支持 ${ALLOWED_METHODS.joinToString(" / ")}，收到「$method」")
        }
        // 只收白名单请求头，其余丢弃。
        val headers = filterHeaders(root.optJSONObject("headers"))
        // An empty body counts as no body, so POST with "" is sent without one.
        val body = if (method == "GET" || method == "HEAD") null else root.optString("body").takeIf { it.isNotEmpty() }

        // 第二道：解析真实主机名并逐个复检，堵 DNS-rebinding。
        // DNS 是阻塞调用，挪到 IO 调度器。
        val host = runCatching { URI(url).host }.getOrNull()?.trim().orEmpty()
        // URI host is null for relative or unparsable URLs; this catches what checkUrl let
        // through.
        if (host.isEmpty()) return HostReply.Error("url 里没有主机名：${url.take(120)}")
        // Resolver exceptions become null and are reported like an unresolvable host; the lookup
        // can block, so it runs on the IO dispatcher.
        val addrs = withContext(Dispatchers.IO) { runCatching { resolver(host) }.getOrNull() }
            ?: return HostReply.Error("解析主机名失败：$host")
        if (addrs.isEmpty()) return HostReply.Error("解析主机名失败：$host")
        // Any one blocked address rejects the whole host, so a name that resolves to both public
        // and internal addresses is refused.
        addrs.firstOrNull { HttpGuard.isBlockedAddress(it) }?.let {
            return HostReply.Error("不允许访问内网地址：$host → ${it.hostAddress}")
        }

        // 经传输发出，只连上面复检过的地址（不再让传输自己重新解析）。
        return when (val res = fetcher.fetch(HttpRequest(url, method, headers, body, addrs))) {
            is HttpFetchResult.Ok -> {
                val out = JSONObject()
                    .put("status", res.status)
                    .put("body", res.body)
                    .put("truncated", res.truncated)
                HostReply.Ok(out.toString())
            }
            is HttpFetchResult.Failed -> HostReply.Error(res.message)
        }
    }

    /** 仅收 [HttpGuard.ALLOWED_HEADERS] 里的请求头（按小写比对），值去空白后为空则丢弃。 */
    private fun filterHeaders(raw: JSONObject?): Map<String, String> {
        if (raw == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        val keys = raw.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k.lowercase() !in HttpGuard.ALLOWED_HEADERS) continue
            // Keys keep their original casing, so "Accept" and "accept" both pass as separate
            // entries.
            raw.optString(k).trim().takeIf { it.isNotEmpty() }?.let { out[k] = it }
        }
        return out
    }

    companion object {
        /** 脚本 HTTP 允许的方法闭集。 */
        val ALLOWED_METHODS = listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")
    }
}
