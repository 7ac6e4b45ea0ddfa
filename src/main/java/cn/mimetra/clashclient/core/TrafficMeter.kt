package cn.mimetra.clashclient.core

import android.util.Log
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 累计「代理流量」工具 —— 通过轮询 Clash API 的 /connections 端点累计"走代理"的流量。
 *
 *  - /connections 给出每条连接的 upload/download 累计值，
 *    对比上一次轮询能算出增量
 *  - chains 字段命中 DIRECT / REJECT / REJECT-DROP / PASS 的连接不计入代理流量
 *
 * **累计策略（避免漏计长连接）**：
 *  - 一条 connection 在生命周期内可能跑多个轮询周期；我们按 `id` 缓存
 *    上次见过的 (upload + download)，差量才加进代理流量。
 *  - 老连接消失时（id 不在新一轮列表里）从 seen 里删除，避免内存无限增长。
 *  - 同 id 的累计值出现回退时，重置该 id 的基线、本周期不计入代理流量，等下次再正常累计。
 *
 * 累计值通过 [proxiedBytes] 暴露。
 */
class TrafficMeter(private val endpoint: ClashApiEndpoint) {

    private val lock = Any()
    private val seen: HashMap<String, Long> = HashMap()
    private var proxied: Long = 0L

    /** 累计到目前为止的代理流量（字节）。算法见类文档注释。 */
    val proxiedBytes: Long
        get() = synchronized(lock) { proxied }

    /**
     * 同步执行一次：拉 /connections、按上面规则累计，返回新的累计值。后台线程调用即可。
     * 请求失败时异常会抛给调用方。
     */
    fun poll(): Long {
        val json = fetchConnections()
        val samples = parseSamples(json)
        if (samples.isEmpty() && json.isNotBlank() && !json.contains("connections")) {
            // 完全没解析出 connections 字段：打一行便于排查
            Log.d(TAG, "连接列表里没有 connections 字段，前 80 字：${json.take(80)}")
        }
        synchronized(lock) {
            proxied += accumulate(samples, seen)
            return proxied
        }
    }

    /** GET /connections，5 秒超时；非 200 时抛 IllegalStateException。 */
    private fun fetchConnections(): String {
        val url = URL("${endpoint.baseUrl}/connections")
        val conn = (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer ${endpoint.secret}")
            connectTimeout = HTTP_TIMEOUT_MS
            readTimeout = HTTP_TIMEOUT_MS
            useCaches = false
        }
        try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) error("$code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** 一条连接的解析结果，给 [accumulate] 用，便于纯函数单测。 */
    data class ConnectionSample(
        val id: String,
        /** upload + download 累计字节数 */
        val total: Long,
        /** 该连接是否走代理：chains 里有任一非 DIRECT / REJECT / REJECT-DROP / PASS 节点 */
        val proxied: Boolean,
    )

    companion object {
        private const val TAG = "TrafficMeter"
        private const val HTTP_TIMEOUT_MS = 5_000

        /**
         * 纯函数：从 connections JSON 解析出每条连接的样本。便于单测每条解析规则。
         * 容错：非法 JSON 返回空，单条 connection 字段缺失跳过。
         */
        fun parseSamples(json: String): List<ConnectionSample> {
            if (json.isBlank()) return emptyList()
            val root = try {
                JSONObject(json)
            } catch (_: Exception) {
                return emptyList()
            }
            val arr = root.optJSONArray("connections") ?: return emptyList()
            val out = ArrayList<ConnectionSample>(arr.length())
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isEmpty()) continue
                val upload = item.optLong("upload", 0L)
                val download = item.optLong("download", 0L)
                val chains = chainsOf(item)
                out += ConnectionSample(
                    id = id,
                    total = upload + download,
                    proxied = isProxiedChains(chains),
                )
            }
            return out
        }

        /**
         * 纯函数：把一波 sample 累加到 seen 缓存（按 id 取差量），返回本周期新增的代理流量。
         * - 不在 [samples] 里的 id 视为连接已结束，从 [seen] 移除
         * - 同 id 较上次单调递增才累计差量；出现回退 → 重置基线（本周期不计入）
         * - 走 DIRECT 的连接不计入代理流量，也不写入 seen
         */
        fun accumulate(samples: List<ConnectionSample>, seen: MutableMap<String, Long>): Long {
            var delta = 0L
            val keepIds = HashSet<String>(samples.size)
            for (s in samples) {
                if (s.id.isEmpty()) continue
                keepIds += s.id
                if (!s.proxied) {
                    // 走 DIRECT 的连接不计入代理流量，也不更新 seen
                    continue
                }
                val prev = seen[s.id]
                if (prev == null) {
                    // 首次见到这条连接：以当前累计值为基线，本周期不计入
                    seen[s.id] = s.total
                } else if (s.total < prev) {
                    // 累计字节回退：重置基线，本周期不计
                    seen[s.id] = s.total
                } else {
                    delta += (s.total - prev)
                    seen[s.id] = s.total
                }
            }
            // 清掉已结束的连接；不在本轮 samples 里的 id 一律视为已结束
            val iter = seen.keys.iterator()
            while (iter.hasNext()) {
                if (iter.next() !in keepIds) iter.remove()
            }
            return delta
        }

        /** 命中 DIRECT / REJECT / REJECT-DROP / PASS 或空名的节点不算代理；其余任一节点都算走代理 */
        fun isProxiedChains(chains: List<String>): Boolean =
            chains.any {
                val name = it.trim()
                name.isNotEmpty() &&
                    !name.equals("DIRECT", ignoreCase = true) &&
                    !name.equals("REJECT", ignoreCase = true) &&
                    !name.equals("REJECT-DROP", ignoreCase = true) &&
                    !name.equals("PASS", ignoreCase = true)
            }

        private fun chainsOf(item: JSONObject): List<String> {
            val arr: JSONArray = item.optJSONArray("chains") ?: return emptyList()
            val list = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                if (s.isNotEmpty()) list += s
            }
            return list
        }
    }
}
