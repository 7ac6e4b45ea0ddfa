package cn.mimetra.clashclient.core

/** 仅 127.0.0.1 环回端口 + 访问 clash_api 用的 secret。 */
data class ClashApiEndpoint(val port: Int, val secret: String) {
    /**
     * Same host and port that injectClashApi writes as external_controller.
     */
    val baseUrl: String get() = "http://${ClashApi.LOOPBACK}:$port"
}
