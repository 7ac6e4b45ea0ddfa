package cn.mimetra.clashclient.core.plugin.engine

/**
 * 脚本 HTTP 请求的**发送端口**（单一职责：只负责把一次已通过闸门校验的请求发出去）。
 *
 * 闸门（解析、内网黑名单、净化请求头）由 [HostServices] 守，本接口只管真发；
 * 抽成端口后 [HostServices] 可注入别的实现。
 */
interface HttpFetcher {
    /** 按 [request] 发出，返回结果。 */
    suspend fun fetch(request: HttpRequest): HttpFetchResult
}
