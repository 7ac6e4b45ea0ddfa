/*
 * Measures node latency through the control plane's delay endpoint, one node at a time or as a
 * bounded concurrent batch. measure sends one direct request and returns NodeDelay.failed for any
 * non-200 status, exception or unparseable body, and never throws. measureAll runs measure on IO
 * coroutines and passes each result to onResult on the main dispatcher. Failure reasons share one
 * atomic slot that keeps only the first one written, so resetFailure must be called before a batch
 * for getFirstFailure to describe that batch.
 */
package cn.mimetra.clashclient.core

import android.util.Log
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * 节点测速：经 [ClashApi.delayUrl] 调控制面的延迟接口，
 * 直连（不走系统代理）并带上 Bearer secret。
 */
class NodeDelayProbe(private val endpoint: ClashApiEndpoint) {

    /**
     * 首次 measure 失败时的细粒度原因（例如 404 = name 与控制面里的节点名不一致）。
     * 只记录第一条，直到 [resetFailure]。
     */
    private val firstFailure = AtomicReference<String?>(null)
    fun getFirstFailure(): String? = firstFailure.get()
    private fun noteFailure(reason: String) {
        // Concurrent calls from measureAll race here; only the first reason is kept and later ones
        // are dropped until resetFailure.
        firstFailure.compareAndSet(null, reason)
    }
    /** 清空已记录的失败原因。 */
    fun resetFailure() {
        firstFailure.set(null)
    }

    /** 测单个节点延迟。失败返回 [NodeDelay.failed]，不抛异常。 */
    fun measure(name: String, testUrl: String, timeoutMs: Int): NodeDelay {
        val url = ClashApi.delayUrl(endpoint, name, testUrl, timeoutMs)
        val conn = try {
            (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer ${endpoint.secret}")
                // HTTP 总超时比 timeout 多 3s。
                val total = timeoutMs + HTTP_GRACE_MS
                connectTimeout = total
                readTimeout = total
                useCaches = false
            }
        } catch (e: Exception) {
            Log.i(TAG, "测速异常 name=$name ${e.javaClass.simpleName} ${e.message}")
            noteFailure("${e.javaClass.simpleName}: ${e.message}")
            return NodeDelay.failed
        }
        try {
            // Reading responseCode sends the request, and network errors thrown here go to the
            // catch below.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "测速 $code name=$name")
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    noteFailure("找不到节点「$name」（HTTP 404）—— 节点名与控制面里的不一致")
                } else {
                    noteFailure("节点无响应（HTTP $code）")
                }
                return NodeDelay.failed
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val ms = ClashApi.parseDelay(body)
            // A 200 response whose body parseDelay rejects fails without recording a reason.
            return if (ms != null) NodeDelay.ok(ms) else NodeDelay.failed
        } catch (e: Exception) {
            Log.i(TAG, "测速异常 name=$name ${e.javaClass.simpleName} ${e.message}")
            noteFailure("${e.javaClass.simpleName}: ${e.message}")
            return NodeDelay.failed
        } finally {
            // Runs on every return path, including the early non-200 return.
            conn.disconnect()
        }
    }

    /**
     * 并发批量测速。**每测完一个**就在主线程回调 [onResult]。
     */
    suspend fun measureAll(
        names: List<String>,
        testUrl: String,
        timeoutMs: Int,
        onResult: suspend (name: String, delay: NodeDelay) -> Unit,
    ) {
        val sem = Semaphore(CONCURRENCY)
        // coroutineScope returns only after every node is done; measure catches Exception, so only
        // an exception from onResult cancels the other coroutines.
        coroutineScope {
            names.map { name ->
                async(Dispatchers.IO) {
                    // All coroutines start at once, but at most CONCURRENCY hold a permit at a
                    // time; onResult runs inside the permit, so a slow callback delays the next
                    // measurement.
                    sem.withPermit {
                        val r = measure(name, testUrl, timeoutMs)
                        withContext(Dispatchers.Main) { onResult(name, r) }
                    }
                }
            }.awaitAll()
        }
    }

    companion object {
        /** 同时在测的节点数上限。 */
        const val CONCURRENCY = 48
        private const val HTTP_GRACE_MS = 3000
        private const val TAG = "NodeDelayProbe"
    }
}
