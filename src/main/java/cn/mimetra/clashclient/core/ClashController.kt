/*
 * Coordinates a panel client, the device identity and config decryption behind one object that
 * callers use in a set order. configure() must run first, because every panel call goes through
 * requirePanel(), which throws until a PanelClient exists. prepare() loads or rebuilds the device
 * keys and registers the device, and both login paths call it before they send the device id.
 * prepareConfig() takes a fetched envelope through decryption, an optional hash check, a format
 * check, Clash API injection and a kernel check. getMeta() stores the allowlist that the login
 * paths hand to DebugGate.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.os.Build
import android.util.Log
import cn.mimetra.clashclient.BuildConfig
import cn.mimetra.clashclient.api.PanelClient
import cn.mimetra.clashclient.api.UnderlyingNetworkConnectionFactory
import cn.mimetra.clashclient.crypto.DeviceIdentity
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把 PanelClient + DeviceIdentity + 配置解密编排起来的门面。
 */
class ClashController(private val context: Context) {

    /**
     * Empty until configure() runs; afterwards it holds the URL with its trailing slashes removed.
     */
    var serverUrl: String = ""
        private set

    val device = DeviceIdentity(context)
    /**
     * Null until configure() runs; requirePanel() turns null into an IllegalStateException for
     * every panel call.
     */
    private var panel: PanelClient? = null

    // 面板 meta 下发的调试登录白名单，登录前交给 DebugGate 判断
    private var debugAllowlist: String = ""

    // 面板请求自动重试时回调，参数为重试的请求路径
    var onNetworkRetry: ((String) -> Unit)? = null

    // 与面板客户端共用同一个底层网络连接工厂，供外部在面板配置前后单独发请求使用
    var connectionFactoryForBootstrap: ((URL) -> HttpURLConnection)? = null
        private set

    fun configure(serverUrl: String) {
        // Trailing slashes are stripped, so "x/" and "x//" both become "x" before the base URL
        // goes to PanelClient.
        this.serverUrl = serverUrl.trimEnd('/')
        val p = PanelClient(this.serverUrl, BuildConfig.VERSION_NAME)
        // 走底层网络的连接工厂
        val factory = UnderlyingNetworkConnectionFactory(context)
        connectionFactoryForBootstrap = factory
        p.connectionFactory = factory
        // 每条面板请求写进本地日志。
        p.requestLogger = { line -> LocalLog.write("请求", line) }
        // 重试时转给外部回调。
        p.onRetry = { msg -> onNetworkRetry?.invoke(msg) }
        panel = p
    }

    fun getMeta(): JSONObject {
        val meta = requirePanel().getMeta()
        // A missing key gives an empty string, which is then trimmed; login and loginByCode read
        // this value, so the panel's allowlist only takes effect once getMeta() has run.
        debugAllowlist = meta.optString("debugLoginAllowlist").trim()
        haveDebugAllowlist = true
        return meta
    }

    fun getStats(): JSONObject = requirePanel().getStats()

    fun getPlans(): JSONObject = requirePanel().getPlans()

    private var haveDebugAllowlist = false

    /** 取生效的调试登录白名单用于登录拦截（以面板下发的 [debugAllowlist] 为输入）。 */
    private fun debugAllowlistForLogin(): String {
        // DebugGate receives the field's initial value until getMeta() has stored the panel's
        // allowlist.
        return DebugGate.effectiveAllowlist(debugAllowlist)
    }

    /**
     * 载入或生成设备密钥，并把设备登记到面板。
     *
     * NOTE: 登记失败不阻塞，只记日志。
     */
    @Synchronized
    fun prepare() {
        // Because prepare is synchronized, concurrent callers such as the login paths and
        // requestEmailCode cannot load or rebuild the identity at the same moment.
        try {
            device.loadOrCreate()
        } catch (e: DeviceIdentity.KeystoreUnavailableException) {
            // Keystore 密钥不可用：重建设备身份后重新载入
            Log.w(TAG, "设备密钥已失效（Keystore），自动重建设备身份：${e.message}")
            // The identity is rebuilt and then loaded again; an exception from either call leaves
            // prepare(), because this branch has no inner handler.
            device.recreate()
            device.loadOrCreate()
        } catch (e: LinkageError) {
            // 系统缺少应用需要的接口：带上系统版本信息抛出
            throw IllegalStateException(
                "这台设备的系统（Android ${Build.VERSION.RELEASE} / " +
                    "API ${Build.VERSION.SDK_INT}）缺少应用需要的接口：" +
                    "${e.javaClass.simpleName} ${e.message}", e
            )
        } catch (e: Exception) {
            // 其它载入失败：重置并重建一次
            Log.w(TAG, "设备身份载入失败，自动重建：${e.javaClass.simpleName} ${e.message}")
            // Only other Exceptions reach this branch, since the keystore case is caught first and
            // LinkageError is not an Exception. If the reset also fails, the probe log is written
            // when it is non-empty and an IllegalStateException is thrown.
            try {
                device.resetAndRecreate()
            } catch (e2: Exception) {
                Log.e(TAG, "重建设备身份也失败", e2)
                val probeLog = device.getLastProbeLog()
                if (probeLog.isNotEmpty()) Log.e(TAG, "cipher 探测结果：$probeLog")
                throw IllegalStateException("无法初始化设备身份：${e2.message}", e2)
            }
        }
        // This line is reached only after one of the load paths has succeeded.
        Log.i(TAG, "设备身份就绪 deviceId=${device.deviceId} protection=${device.protection}")
        // 登记失败只记日志，不阻塞启动
        try {
            // requirePanel() throws inside this try, so an unconfigured panel is also only logged
            // here and does not stop prepare().
            requirePanel().registerDevice(device, deviceName(), "android")
        } catch (e: Exception) {
            Log.w(TAG, "设备登记失败（不阻塞启动）：${e.message}")
        }
    }

    fun readDeviceStatus(): String {
        return try {
            // Any failure, including having no panel configured, yields "unknown", the same value
            // as a missing status field.
            requirePanel().getDevice(device.deviceId).optString("status", "unknown")
        } catch (e: Exception) {
            Log.w(TAG, "回读设备状态失败：${e.message}")
            "unknown"
        }
    }

    /** 密码登录，返回账户信息（并入登录响应里的 device 字段）。 */
    fun login(email: String, password: String): JSONObject {
        // A non-null message from DebugGate is thrown as an IllegalStateException before prepare()
        // or any network call runs.
        DebugGate.checkLogin(email, allowlist = debugAllowlistForLogin())?.let { error(it) }
        prepare()
        // This sends the device id that prepare() just loaded, and the account is then fetched in
        // a separate request.
        val loginResult = requirePanel().login(email, password, device.deviceId)
        val account = requirePanel().getAccount()
        // 把登录响应里的 device 字段并进账户信息
        loginResult.optJSONObject("device")?.let { account.put("device", it) }
        Log.i(TAG, "登录成功 planCount=${account.optJSONArray("plans")?.length() ?: 0}")
        return account
    }

    fun logout() {
        requirePanel().logout()
    }

    /** 请面板把验证码发到该邮箱。返回下次可重发前需等待的秒数。 */
    fun requestEmailCode(email: String): Int {
        prepare()
        // When the response has no resendAfter, the result is 0.
        return requirePanel().requestEmailCode(email)
            .optInt("resendAfter", 0)
    }

    /** 邮箱验证码登录，返回账户信息（并入登录响应里的 device 字段）。 */
    fun loginByCode(email: String, code: String): JSONObject {
        DebugGate.checkLogin(email, allowlist = debugAllowlistForLogin())?.let { error(it) }
        prepare()
        val loginResult = requirePanel().loginByCode(email, code, device.deviceId)
        val account = requirePanel().getAccount()
        // The merge matches the password login, and any device object already in the account is
        // overwritten.
        loginResult.optJSONObject("device")?.let { account.put("device", it) }
        Log.i(TAG, "验证码登录成功 planCount=${account.optJSONArray("plans")?.length() ?: 0}")
        return account
    }

    /** 是否已登录：已配置面板且面板客户端处于已认证状态。 */
    fun isLoggedIn(): Boolean = panel?.isAuthenticated == true

    /** 拉账户状态。 */
    fun fetchAccount(): JSONObject = requirePanel().getAccount()

    /** 把日志内容上报面板。 */
    fun uploadLog(content: String): JSONObject = requirePanel().uploadLog(content)

    /** 向面板发送心跳，附带已用流量字节数。 */
    fun sendHeartbeat(usedBytes: Long = 0L): JSONObject = requirePanel().sendHeartbeat(usedBytes)

    /** 让面板校验连接密码。 */
    fun verifyConnectPassword(password: String): JSONObject = requirePanel().verifyConnectPassword(password)

    /**
     * 解密并注入 Clash API 后可直接交给内核的配置 + 服务端元信息。
     * [format] 恒为 "singbox"——非 singbox 直接抛错、不返回本类。
     * [appliedNode]/[appliedMode] 为服务端返回的生效节点与模式。
     */
    data class PreparedConfig(
        val content: String,
        val nodeCount: Int,
        val format: String,
        val proxyNames: List<String>,
        val appliedNode: String,
        val appliedMode: String,
        val clashApi: ClashApiEndpoint,
    )

    /**
     * 拉取密文配置并解密为可启动的明文配置（**不启动内核**）。
     *
     * 流程：
     *  1. fetchConfig(deviceId, planId, format, node, mode) 拉信封
     *  2. 用本机设备身份 + info 解密得配置文本
     *  3. 校验 configHash（服务端没有本字段就跳过）
     *  4. 分配环回端口 + 随机 secret，注入 Clash API
     *  5. 让内核校验该配置
     */
    fun prepareConfig(planId: String, node: String = "", mode: String = ""): PreparedConfig {
        // The format sent is always CONFIG_FORMAT, and empty node or mode values are passed on
        // unchanged.
        val envelope = requirePanel().fetchConfig(device.deviceId, planId, CONFIG_FORMAT, node, mode)
        val info = envelope.optString("info")
        // check() throws an IllegalStateException, so decryption never runs without info.
        check(info.isNotEmpty()) { "服务端返回的信封缺少 info 字段" }

        val plain = device.decryptEnvelope(
            ephPubBase64 = envelope.optString("ephPub"),
            ivBase64 = envelope.optString("iv"),
            tagBase64 = envelope.optString("tag"),
            ciphertextBase64 = envelope.optString("ciphertext"),
            info = info
        )

        // 校验 configHash（服务端没该字段就静默跳过）
        val hash = envelope.optString("configHash")
        // The digest is lowercase hex of the UTF-8 plaintext, and the comparison ignores case, so
        // an uppercase hash from the server still matches.
        if (hash.isNotEmpty() && !sha256Hex(plain.toByteArray(Charsets.UTF_8)).equals(hash, ignoreCase = true)) {
            error("配置校验失败，已中止连接")
        }

        // 只接受 singbox 格式
        val format = envelope.optString("format", CONFIG_FORMAT)
        // A missing format defaults to singbox, so only an explicitly different value is rejected.
        if (format != CONFIG_FORMAT) {
            error("服务端下发了 $format 格式，但本版本客户端只支持 singbox。请更新应用。")
        }

        // 分配环回端口 + 随机 secret，注入 Clash API
        val clashApi = ClashApiEndpoint(
            port = ClashApi.pickLoopbackPort(),
            secret = ClashApi.randomSecret()
        )
        // Each call picks a fresh port and secret, and they are returned in PreparedConfig so the
        // caller can reach the injected API.
        val withApi = ClashApi.injectClashApi(plain, clashApi)
        // 本地日志开启时调整内核日志级别
        val seeded = if (LocalLog.isEnabled()) KernelLogConfig.injectLogLevel(withApi) else withApi

        // 先让内核校验该配置，拒绝时把原因带给用户
        try {
            // The kernel checks the final text, including any injected log level, so what passes
            // here is exactly the returned content.
            CoreRuntime.checkConfig(seeded)
        } catch (e: Exception) {
            Log.e(TAG, "内核拒绝该配置", e)
            // The user sees only the message; the original exception is written to the log.
            error("配置不被内核接受：${e.message}")
        }

        // nodeCount defaults to 0, and a missing proxyNames array becomes an empty list.
        return PreparedConfig(
            content = seeded,
            nodeCount = envelope.optInt("nodeCount", 0),
            format = format,
            proxyNames = envelope.optJSONArray("proxyNames").strings(),
            appliedNode = envelope.optString("appliedNode"),
            appliedMode = envelope.optString("appliedMode"),
            clashApi = clashApi
        )
    }

    /** 把 JSONArray 按 index 顺序转 List<String>；null → 空表，跳过空串。 */
    private fun JSONArray?.strings(): List<String> {
        val arr = this ?: return emptyList()
        // Elements keep their order and empty strings are dropped, so ["a","","b"] becomes [a, b].
        return (0 until arr.length())
            .map { arr.optString(it) }
            .filter { it.isNotEmpty() }
    }

    /** 拉 + 解密后取策略组名（不启动内核）；[planId] 为空时取账户的默认套餐。 */
    fun fetchProxyNames(planId: String?): List<String> =
        prepareConfig(planId ?: PlanPicker.defaultPlanId(fetchAccount().optJSONArray("plans")) ?: error("没有可连接的套餐")).proxyNames

    /**
     * 把待上报的错误发给面板。返回 true 表示面板已接受，
     * false 表示无错可报或发送失败。同步阻塞。
     */
    fun uploadPendingErrors(
        errorLog: ErrorLogService,
        stage: String,
    ): Boolean {
        // Returns early without taking anything when nothing is pending.
        if (!errorLog.hasPending()) return false
        val content = errorLog.takePending()
        // If the taken content is empty, nothing is sent and false is returned.
        if (content.isEmpty()) return false
        return try {
            // Both a missing accepted flag and any exception, including having no panel, give
            // false.
            requirePanel().reportError(content, stage).optBoolean("accepted", false)
        } catch (e: Exception) {
            false
        }
    }

    // ---------- 内部 ----------

    private fun requirePanel(): PanelClient =
        panel ?: error("还没有配置面板地址")

    private fun deviceName(): String {
        // Manufacturer and model are joined by a space and trimmed; if both are empty the fallback
        // name is used, and the result is capped at 60 characters.
        val m = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        return (m.ifEmpty { "Android 设备" }).take(60)
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, with negative bytes formatted
     * as unsigned, giving 64 characters.
     */
    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "ClashController"

        /** 客户端唯一支持的配置格式。 */
        private const val CONFIG_FORMAT = "singbox"
    }
}
