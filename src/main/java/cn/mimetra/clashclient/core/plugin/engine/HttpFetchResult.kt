package cn.mimetra.clashclient.core.plugin.engine

/**
 * “HTTP 请求”服务的**结果类型**（[HttpFetcher] 的返回）。
 *
 * 与 [HostReply] 区隔：[HostReply] 是给脚本回填的形状，[HttpFetchResult] 是传输层→闸门的内部结果（`HostServices` 再转译）。
 */
sealed interface HttpFetchResult {
    /** 发出且拿到响应：状态码、文本响应体、是否被截断。 */
    data class Ok(val status: Int, val body: String, val truncated: Boolean) : HttpFetchResult

    /** 请求未发出或失败。[message] 为可读原因。 */
    data class Failed(val message: String) : HttpFetchResult
}
