/*
 * Performs one HTTP request on the IO dispatcher with HttpURLConnection and returns the status
 * plus a size-capped UTF-8 body, or a failure message. fetch opens the connection, configures it,
 * writes any body, then passes the response or error stream to readLimited. Plain http is routed
 * to the first vetted address. For https with addresses, CheckedSslSocketFactory refuses to layer
 * TLS unless the connected socket's peer is in the list.
 */
package cn.mimetra.clashclient.core.plugin.engine

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 默认的 [HttpFetcher] 实现：基于 [HttpURLConnection]，不引入任何第三方网络库。
 *
 * 设计取向：
 *  - **限制响应体大小**：读取响应时累计字节数，超过 [MAX_BODY_BYTES] 即停止读取并置 `truncated=true`。
 *  - **不跟随重定向**：`instanceFollowRedirects=false`。
 *  - **超时**：连接与读取统一较短超时。
 *  - **异常收敛**：请求过程中的 [Exception] 被收敛为 [HttpFetchResult.Failed]。
 *  - **只连复检过的地址**：[HttpRequest.addresses] 非空时，http 直接连其首个地址（以绝对形式发请求，
 *    Host 不变）；https 保留主机名（SNI 与证书校验照旧），连到别的地址的连接被拒绝。
 */
class DefaultHttpFetcher : HttpFetcher {

    override suspend fun fetch(request: HttpRequest): HttpFetchResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(request.url)
            // Only plain http is pinned; https keeps its normal connection so SNI and certificate
            // checks still use the hostname.
            val pinned = request.addresses.firstOrNull()?.takeIf { url.protocol == "http" }
            // The address is used as an HTTP proxy, so the request line is absolute while the
            // socket goes to the pinned IP. A URL without a port reports -1, so defaultPort is
            // used, e.g. 80 for http.
            val opened = if (pinned == null) url.openConnection()
            else url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(pinned, if (url.port > 0) url.port else url.defaultPort)))
            connection = (opened as HttpURLConnection).apply {
                if (this is HttpsURLConnection && request.addresses.isNotEmpty()) {
                    // The default factory is wrapped, so the address check runs each time TLS is
                    // layered over the connected socket.
                    sslSocketFactory = CheckedSslSocketFactory(sslSocketFactory, request.addresses)
                }
                requestMethod = request.method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", USER_AGENT)
                // Caller headers are set after the default User-Agent, so a caller can replace it.
                request.headers.forEach { (key, value) -> setRequestProperty(key, value) }
            }
            val body = request.body
            if (body != null) {
                connection.doOutput = true
                // doOutput must be set before outputStream is obtained.
                connection.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = connection.responseCode
            // For status 400 and above, the error stream is read instead. errorStream may be null,
            // and readLimited turns that into an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val (content, truncated) = readLimited(stream)
            HttpFetchResult.Ok(status = status, body = content, truncated = truncated)
        } catch (e: Exception) {
            // The class name is used when the exception has no message.
            HttpFetchResult.Failed("请求失败：${e.message ?: e::class.java.simpleName}")
        } finally {
            // 断开连接时的异常被忽略
            runCatching { connection?.disconnect() }
        }
    }

    /** 读取流并限制最大字节数，返回 (内容, 是否被截断)。 */
    private fun readLimited(stream: InputStream?): Pair<String, Boolean> {
        if (stream == null) return "" to false
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0
        var truncated = false
        stream.use { input ->
            while (true) {
                val read = input.read(buffer)
                // End of stream returns -1; a zero-byte read also ends the loop.
                if (read <= 0) break
                // Example: with total at 1,047,000 and a read of 8192, only 1,576 bytes fit under
                // the cap, so those are written and truncated is set.
                if (total + read > MAX_BODY_BYTES) {
                    val remaining = MAX_BODY_BYTES - total
                    out.write(buffer, 0, remaining)
                    truncated = true
                    break
                }
                out.write(buffer, 0, read)
                total += read
            }
        }
        return String(out.toByteArray(), Charsets.UTF_8) to truncated
    }

    /** Layers TLS only over a socket connected to one of [allowed]. */
    private class CheckedSslSocketFactory(
        private val base: SSLSocketFactory,
        private val allowed: List<InetAddress>,
    ) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
            // The peer of the already-connected socket is checked; host is only passed through for
            // SNI.
            if (s.inetAddress !in allowed) {
                // The socket is closed only when autoClose hands ownership to this factory.
                if (autoClose) s.close()
                throw IOException("连接到的地址 ${s.inetAddress?.hostAddress} 不是校验过的地址")
            }
            return base.createSocket(s, host, port, autoClose)
        }
        /**
         * Unconnected sockets are refused, so TLS sockets can come only from the checked overload.
         */
        override fun createSocket(host: String?, port: Int): Socket = unconnected()
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket = unconnected()
        override fun createSocket(host: InetAddress?, port: Int): Socket = unconnected()
        override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket = unconnected()
        private fun unconnected(): Socket = throw IOException("只接受已连接的套接字")
    }

    private companion object {
        /** 单次响应体上限：1MB，超出截断。 */
        const val MAX_BODY_BYTES = 1_048_576
        /**
         * The same 15-second limit applies to connecting and to each read.
         */
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 15_000
        const val USER_AGENT = "Cncp-Plugin/1.0"
    }
}
