/*
 * Wraps the panel's JSON API under baseUrl/api/v1, with one method per endpoint that builds a body
 * and hands it to request. request repeats requestOnce up to a given number of attempts and sleeps
 * between tries only after transient PanelException codes. requestOnce sends one call and turns
 * every outcome other than ok=true into a PanelException. The login methods store the returned
 * token, which later auth calls send as a Bearer header and which logout clears.
 * connectionFactory, requestLogger and onRetry are read on each call, so they can be set after
 * construction.
 */
package cn.mimetra.clashclient.api

import cn.mimetra.clashclient.crypto.Base64Compat
import cn.mimetra.clashclient.crypto.DeviceIdentity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Builds the register body: registerDevice passes the public key already Base64-encoded and the
 * client's own version as appVersion.
 */
fun deviceRegisterPayload(
    deviceId: String,
    keyId: String,
    publicKey: String,
    name: String,
    platform: String,
    appVersion: String,
): JSONObject {
    return JSONObject().apply {
        put("deviceId", deviceId)
        put("keyId", keyId)
        put("publicKey", publicKey)
        put("name", name)
        put("platform", platform)
        put("appVersion", appVersion)
    }
}

/**
 * 面板 API 客户端：设备注册、登录、拉取配置、上报、日志上传。
 * 设备私钥绝不传入。
 *
 * 每个请求都打结构化诊断日志 —— 方法、路径、HTTP 码、稳定错误码、耗时；
 * 绝不记录请求体。错误码（code）供界面按 code 出文案；
 * PanelException.isTransient 决定重试策略。
 *
 * 网络韧性：请求在连接/读取/DNS 错误、空响应和 5xx 上重试。
 * config 用工厂 [bodyFactory] 在**每次尝试前重新生成** nonce+ts。
 *
 * [connectionFactory] 允许注入自定义 HttpURLConnection，覆盖整条请求管线。
 */
class PanelClient(private val baseUrl: String, val clientVersion: String) {

    /** 注入点：非 null 时请求优先走这个工厂产出的连接。 */
    var connectionFactory: ((URL) -> HttpURLConnection)? = null

    /**
     * An empty string means logged out. Only the two login methods set it, and logout clears it.
     */
    var token: String = ""
        private set

    /** 可选：接收结构化诊断日志。 */
    var requestLogger: ((String) -> Unit)? = null

    /** 可选：重试发生时回调，参数为 `"方法 路径"`。 */
    var onRetry: ((String) -> Unit)? = null

    val isAuthenticated: Boolean get() = token.isNotEmpty()

    // MARK: - 公共端点

    fun getMeta(): JSONObject = request("GET", "meta")

    /**
     * attempts = 1 means a single attempt with no retry.
     */
    fun getStats(): JSONObject = request("GET", "stats", attempts = 1)

    /** 公开开通商品列表（无鉴权）。 */
    fun getPlans(): JSONObject = request("GET", "plans", attempts = 1)

    // MARK: - 设备注册

    fun registerDevice(device: DeviceIdentity, deviceName: String, platform: String = "android"): JSONObject {
        // Only the public key is encoded and sent; the DeviceIdentity itself never reaches the
        // body.
        val pubKeyB64 = Base64Compat.encode(device.publicKey)
        val payload = deviceRegisterPayload(
            device.deviceId, device.keyId, pubKeyB64, deviceName, platform, clientVersion,
        )
        return request("POST", "devices/register", payload)
    }

    fun getDevice(deviceId: String): JSONObject =
        request("GET", "devices/$deviceId")

    // MARK: - 登录

    /** 密码登录；成功后持有 token。 */
    fun login(email: String, password: String, deviceId: String): JSONObject {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("deviceId", deviceId)
        }
        return request("POST", "auth/login", body).also {
            // optString gives an empty string when the data has no token, which leaves
            // isAuthenticated false even after a successful response.
            token = it.optString("token")
        }
    }

    /** 触发发送邮件验证码。 */
    fun requestEmailCode(email: String): JSONObject {
        val body = JSONObject().apply { put("email", email) }
        return request("POST", "auth/code", body)
    }

    /** 邮箱验证码登录；成功后持有 token。 */
    fun loginByCode(email: String, code: String, deviceId: String): JSONObject {
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("deviceId", deviceId)
        }
        return request("POST", "auth/login/code", body).also {
            token = it.optString("token")
        }
    }

    fun logout() {
        // With no token there is nothing to revoke, so no request is sent.
        if (!isAuthenticated) return
        try {
            request("POST", "auth/logout", JSONObject(), auth = true)
        } catch (_: Exception) {
            // 登出尽力而为：即便服务端没收到，也在本地丢弃 token。
        } finally {
            token = ""
        }
    }

    // MARK: - 账户 / 连接凭据

    fun getAccount(): JSONObject = request("GET", "account", auth = true)

    fun sendHeartbeat(usedBytes: Long = 0): JSONObject =
        request("POST", "connection/heartbeat", JSONObject().put("usedBytes", usedBytes),
            auth = true, attempts = 1)

    /** 验证连接密码。 */
    fun verifyConnectPassword(password: String): JSONObject =
        request("POST", "connect-password/verify",
            JSONObject().put("password", password), auth = true, attempts = 1)

    /** 拉取透明代理配置包；每次尝试重新生成 nonce/ts。 */
    fun fetchConfig(
        deviceId: String,
        planId: String,
        format: String = "",
        node: String = "",
        mode: String = "",
    ): JSONObject = request(
        "POST", "config", auth = true,
        bodyFactory = {
            JSONObject().apply {
                put("deviceId", deviceId)
                put("planId", planId)
                // 24 random bytes give a 48-character hex nonce, and ts is Unix seconds. Both are
                // rebuilt on each attempt because request calls this factory again before every
                // try.
                put("nonce", randomHex(24))
                put("ts", System.currentTimeMillis() / 1000)
                // Optional fields are sent only when non-empty, so the defaults leave format, node
                // and mode out of the body.
                if (format.isNotEmpty()) put("format", format)
                if (node.isNotEmpty()) put("node", node)
                // 空则不上送。
                if (mode.isNotEmpty()) put("mode", mode)
            }
        },
    )

    // MARK: - 诊断

    fun reportError(message: String, stage: String, clientVersion: String = this.clientVersion): JSONObject =
        request("POST", "report", JSONObject().apply {
            // The clientVersion parameter defaults to the client's own, but a caller can report a
            // different one.
            put("message", message); put("stage", stage)
            put("clientVersion", clientVersion); put("platform", "android")
        }, auth = true, attempts = 1)

    fun uploadLog(content: String): JSONObject =
        request("POST", "log", JSONObject().apply {
            put("content", content); put("clientVersion", clientVersion); put("platform", "android")
        }, auth = true, attempts = 1)

    // MARK: - 结构化错误

    /**
     * 面板调用的结构化错误：error.code 是稳定标识。
     * 网络/解析层失败也归一为 [PanelException]（同一个可重试判定），便于重试与本地化呈现。
     */
    class PanelException(
        val code: String,
        message: String,
        val statusCode: Int,
        /** error 对象的额外字段（queuePosition/queueSize/retryAfterSeconds） */
        val extra: JSONObject? = null,
    ) : Exception(message) {
        /**
         * 瞬时故障：连接/读取/DNS 错误（无 HTTP 状态）、空响应、5xx —— 可安全重试。
         * 其余（含 4xx）视为确定性失败。
         */
        val isTransient: Boolean
            get() = when (code) {
                "timeout", "network_error", "empty_response", "dns_error" -> true
                else -> statusCode >= 500
            }

        /** 服务器建议退避秒数（默认 30，钳到 [5,300]） */
        fun retryAfterSeconds(): Int {
            // Examples: a missing field or 0 gives 30, 2 is raised to 5, 600 is cut to 300, and 45
            // stays 45.
            val raw = extra?.optInt("retryAfterSeconds", 0) ?: 0
            return if (raw <= 0) 30 else raw.coerceIn(5, 300)
        }

        // Both queue accessors give 0 when the error had no extra object or lacks the field.
        fun queuePosition(): Int = extra?.optInt("queuePosition", 0) ?: 0
        fun queueSize(): Int = extra?.optInt("queueSize", 0) ?: 0
    }

    // MARK: - 传输

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = false,
        attempts: Int = DEFAULT_ATTEMPTS,
        bodyFactory: (() -> JSONObject?)? = null,
    ): JSONObject {
        var lastError: PanelException? = null
        var attempt = 1
        while (attempt <= attempts) {
            try {
                // A factory takes precedence over body on every attempt; if it returns null, the
                // fixed body is sent.
                val payload = bodyFactory?.invoke() ?: body
                return requestOnce(method, path, payload, auth)
            } catch (e: PanelException) {
                lastError = e
                // With the default 3 attempts, transient failures on tries 1 and 2 sleep 250 ms
                // and then 700 ms, and a third failure is thrown. A 4xx or other non-transient
                // error is thrown at once without retrying.
                if (attempt >= attempts || !e.isTransient) throw e
                requestLogger?.invoke("$method $path 第 $attempt 次失败（${e.code}），稍后重试")
                // 回调异常被吞掉，不打断重试链。
                runCatching { onRetry?.invoke("$method $path") }
                try {
                    Thread.sleep(backoffMillis(attempt))
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored and the current error is thrown instead of
                    // sleeping on, so an interrupt stops the retry chain.
                    Thread.currentThread().interrupt()
                    throw e
                }
                attempt++
            }
        }
        // This is reached only when attempts is 0 or less, because no attempt is made then.
        throw lastError ?: PanelException("unknown", "请求失败", 0)
    }

    private fun requestOnce(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val url = URL("${baseUrl.trimEnd('/')}/api/v1/$path")
        val connection = openConnection(url)
        val start = System.currentTimeMillis()
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = 30_000
            // 不跟随重定向：凭据不离开已配置 URL。
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ClashClient-Android/$clientVersion")
            // The header is added only when auth is requested and a token is held; an auth call
            // made without a token still goes out unauthenticated.
            if (auth && token.isNotEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }

            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A null output stream becomes network_error, which counts as transient, so
                // request retries it.
                connection.outputStream?.use { os ->
                    os.write(body.toString().toByteArray(Charsets.UTF_8))
                } ?: throw PanelException("network_error", "无法写入请求体（连接已关闭）", 0)
            }

            val status = connection.responseCode
            // Non-2xx replies are read from errorStream so the panel's error JSON can still be
            // parsed; a null stream yields empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            // An empty body becomes empty_response, which is always transient whatever the HTTP
            // status.
            if (text.isEmpty()) {
                throw PanelException(
                    "empty_response", "服务器没有返回内容（HTTP $status）", status,
                )
            }
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                // invalid_response is transient only when the status is 500 or higher, so an HTML
                // 502 page is retried and an HTML 404 page is not.
                throw PanelException("invalid_response", "服务器返回的不是合法 JSON（HTTP $status）", status)
            }

            // HTTP status alone does not mean success: a 200 reply without ok=true still throws,
            // and the error object is kept as extra for the queue and retry-after accessors.
            if (!json.optBoolean("ok", false)) {
                val err = json.optJSONObject("error")
                val code = err?.optString("code").orEmpty().ifEmpty { "unknown" }
                val message = err?.optString("message").orEmpty().ifEmpty {
                    "请求失败（HTTP $status）"
                }
                throw PanelException(code, message, status, err)
            }
            logSuccess(method, path, status, start)
            // A success reply without a data object returns an empty object rather than null.
            return json.optJSONObject("data") ?: JSONObject()
        } catch (e: PanelException) {
            requestLogger?.invoke(
                "$method $path ✗ ${e.code}（HTTP ${e.statusCode}，${elapsedMs(start)}ms）：${e.message}",
            )
            throw e
        } catch (e: UnknownHostException) {
            requestLogger?.invoke(
                "$method $path ✗ 域名解析失败（${elapsedMs(start)}ms）：${e.message}",
            )
            throw PanelException(
                "dns_error",
                "无法解析服务器地址，请检查网络后重试（${e.message}）",
                0,
            )
        } catch (e: IOException) {
            requestLogger?.invoke(
                "$method $path ✗ 网络错误（${elapsedMs(start)}ms）：${e.message}",
            )
            throw PanelException("network_error", "网络连接失败：${e.message}", 0)
        } finally {
            // Runs on success and on every failure, so no attempt leaves its connection open.
            connection.disconnect()
        }
    }

    /** 优先用注入的连接工厂，否则走标准 HTTP 连接 */
    private fun openConnection(url: URL): HttpURLConnection {
        // A factory that throws is logged and replaced by a plain connection on the default route
        // for this request.
        val factory = connectionFactory
        if (factory != null) {
            // 工厂失败时记一条诊断，回退默认连接。
            try { return factory(url) } catch (e: Exception) {
                requestLogger?.invoke("底层网络绑定失败，回退默认路由：${e.javaClass.simpleName}: ${e.message}")
            }
        }
        return url.openConnection() as HttpURLConnection
    }

    private fun logSuccess(method: String, path: String, status: Int, start: Long) {
        requestLogger?.invoke("$method $path ✓ HTTP $status（${elapsedMs(start)}ms）")
    }

    private fun elapsedMs(start: Long): Long = System.currentTimeMillis() - start

    /** 源自 CSPRNG 的随机 hex（用作 nonce） */
    private fun randomHex(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so 24 bytes give 48 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * Connecting may take up to 20 s and reading up to 30 s, so one attempt can last about 50
         * s before the retry sleeps.
         */
        private const val CONNECT_TIMEOUT_MS = 20_000

        /** 默认总尝试次数（1 次 + 2 次重试）。 */
        const val DEFAULT_ATTEMPTS = 3

        /** 重试间隔（毫秒），按第几次重试取值：首次 250ms，之后 700ms。 */
        private fun backoffMillis(attempt: Int): Long = if (attempt == 1) 250L else 700L
    }
}
