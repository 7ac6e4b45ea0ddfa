/*
 * Turns one plugin's line-based channel into request/reply calls. Each outbound request (call,
 * hook, invoke, runTask, callCapability) takes the gate, draws an id, parks a waiter in pending,
 * sends a frame and waits under a time limit; handleLine, fed by the transport, completes the
 * waiter whose id matches. Host calls and notices coming from the plugin are answered on the
 * session's own IO scope, so the feeding thread is never blocked. All status and log text goes
 * through fail/note into the runtime flow and onLog. After close or handleClosed, each request
 * method returns without sending anything.
 */
package cn.mimetra.clashclient.core.plugin.engine

import cn.mimetra.clashclient.core.plugin.PluginActions
import cn.mimetra.clashclient.core.plugin.PluginCapabilities
import cn.mimetra.clashclient.core.plugin.PluginTasks
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 一个插件的会话：帮你**调插件讲的协议**，你只管调方法、等回包。
 *
 * 它替插件记着两件事：
 * - 每个请求一个独立的 id，插件答回来时用 id 对号，不会张冠李戴
 * - 同一时间只让一个请求在路上，省得你用锁
 *
 * 通道从构造时就交给它了；`handleLine`/`handleClosed` 由通道回调进来。
 *
 * @param hostCall 宿主「真的去做」的接口：给插件的「宿主方法调用」用。
 *   为 null 表示这个场合没这能力，来调就明确拒一句而不是悄悄超时。
 * @param onNotice 宿主「实打实发出去」的出口：给插件的「推送通知」用。为 null 表示这个场合不给这能力，来调就明确拒绝。
 *   **返回值**：返回 null 表示已发出；返回非 null 的拒绝原因时，会话回 `error(原因)` 给插件。
 * @param onLog 运行期描述（握手不对/通道断了/收到野回包）。
 */
class PluginSession(
    val pluginId: String,
    private val transport: PluginTransport,
    private val hostCall: (suspend (method: String, paramsJson: String) -> HostReply)? = null,
    private val onNotice: (suspend (paramsJson: String) -> String?)? = null,
    private val onLog: (pluginId: String, line: String) -> Unit,
) {

    /**
     * SupervisorJob keeps one failed notice or host-call coroutine from cancelling the others; the
     * scope is cancelled only in close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 在等回包的请求：id → 等待者。收到对应 id 的回包就喂进来。 */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<PluginLine.Reply>>()

    /** 同一时间只放一个请求进通道（见类头注）。覆盖整个「拿 id + 发 + 等」一个临界区。 */
    private val gate = Mutex()

    /**
     * Ids start at 1. handleNotice treats an id of 0 or below as missing, and the synthetic
     * replies given to waiters use -1, so real request ids never clash with those.
     */
    private val nextId = AtomicLong(1)

    /**
     * Volatile because close and handleClosed run on other threads than the request methods, which
     * read the flag without a lock.
     */
    @Volatile
    private var closed = false

    /**
     * Every change goes through update, so concurrent note and fail calls cannot overwrite each
     * other's fields.
     */
    private val _runtime = MutableStateFlow(PluginRuntime())
    val runtime: StateFlow<PluginRuntime> = _runtime.asStateFlow()

    /** 拉活通道。通道起不来返回原因。 */
    fun start(): String? {
        if (closed) return "会话已关闭"
        // lastError is cleared so a fresh start does not keep showing the previous failure.
        _runtime.update { it.copy(state = PluginRuntimeState.Starting, lastError = null) }
        // transport.start returns a reason or null. A thrown exception becomes a reason instead;
        // one without a message falls back to its class's simple name.
        val err = runCatching { transport.start(::handleLine, ::handleClosed) }
            .getOrElse { "启动插件失败：${it.message ?: it.javaClass.simpleName}" }
        if (err != null) fail(err)
        return err
    }

    /**
     * 握手：没有回包或插件声明的 apiVersion 不是 "1.0" 时返回 false。
     * 默认等 8 秒。
     */
    suspend fun handshake(hostVersion: String, timeoutMs: Long = 8_000): Boolean {
        // A null from call (timeout, error reply or closed session) returns false without marking
        // the session Failed; exchange or call has already logged why.
        val reply = call(
            "hello",
            JSONObject().put("hostVersion", hostVersion).put("apiVersion", PluginProtocol.API_VERSION).toString(),
            timeoutMs,
        ) ?: return false
        // Reply JSON that cannot be parsed, or has no apiVersion, yields "", which then fails the
        // version check below.
        val apiVersion = runCatching { JSONObject(reply).optString("apiVersion") }.getOrDefault("")
        if (apiVersion != PluginProtocol.API_VERSION) {
            fail("插件声明的 apiVersion 是 \"$apiVersion\"，客户端只支持 \"1.0\"")
            return false
        }
        // Ready is set only after the declared version matches.
        _runtime.update { it.copy(state = PluginRuntimeState.Ready, apiVersion = apiVersion, lastError = null) }
        return true
    }

    /**
     * 调一个方法。回包 = ok 的 resultJson；超时/收到插件讲的 error 返回 null（原因会经 [onLog] 明白说出来）。
     * 会话已关闭也返回 null——调用方拿到 null 往下走降级就行了。
     *
     * @param method 协议方法名，见 [PluginProtocol]
     * @param paramsJson 传给插件的 JSON
     * @param timeoutMs 等回包的时限
     */
    suspend fun call(method: String, paramsJson: String, timeoutMs: Long): String? = gate.withLock {
        // The check sits inside the lock, so a request queued behind close returns null instead of
        // sending.
        if (closed) return@withLock null
        // Ids are drawn under the lock, so they rise in send order.
        val id = nextId.getAndIncrement()
        val reply = exchange(id, PluginProtocol.request(id, method, paramsJson), timeoutMs)
            ?: return@withLock null
        // The synthetic reply that close or handleClosed gives to waiters also carries an error,
        // so an interrupted request ends here as null.
        if (reply.error != null) {
            note("$method 失败：${reply.error}")
            return@withLock null
        }
        reply.resultJson
    }

    /**
     * 给插件的生命周期事件回一声。**等插件答完（或超时）才返回**。
     *
     * 收不到答复（插件卡死、通道断了）不抛错，只记一条原因。
     */
    suspend fun hook(event: String, hostJson: String, timeoutMs: Long = 5_000): Unit = gate.withLock {
        if (closed) return@withLock
        val id = nextId.getAndIncrement()
        // The reply is discarded: an error reply from the plugin is neither logged nor reported to
        // the caller.
        exchange(id, PluginProtocol.hook(id, event, hostJson), timeoutMs)
        // 超时 exchange 里已经记过了，这里不重复记
    }

    /**
     * 让插件执行一个功能。
     *
     * 回包 = ok 的 resultJson；超时/插件讲的 error 返回 null（原因在 [onLog]）。
     */
    suspend fun invoke(actionId: String, input: String, hostJson: String, timeoutMs: Long = PluginActions.TIMEOUT_MS): String? = gate.withLock {
        if (closed) return@withLock null
        val id = nextId.getAndIncrement()
        val reply = exchange(id, PluginProtocol.invoke(id, actionId, input, hostJson), timeoutMs)
            ?: return@withLock null
        if (reply.error != null) {
            note("功能 $actionId 失败：${reply.error}")
            return@withLock null
        }
        reply.resultJson
    }

    /**
     * 让插件跑一个任务。
     *
     * 插件答 ok 返回 true；超时/插件讲的 error/会话已关闭返回 false（原因在 [onLog]）。
     */
    suspend fun runTask(taskId: String, hostJson: String, timeoutMs: Long = PluginTasks.TIMEOUT_MS): Boolean = gate.withLock {
        if (closed) return@withLock false
        val id = nextId.getAndIncrement()
        val reply = exchange(id, PluginProtocol.task(id, taskId, hostJson), timeoutMs)
            ?: return@withLock false
        if (reply.error != null) {
            note("任务 $taskId 失败：${reply.error}")
            return@withLock false
        }
        // Only success matters here; any resultJson in the reply is ignored.
        true
    }

    /**
     * 向插件进程调一个能力方法。回包 = ok 的 resultJson；出错返回 null。
     * 与 [handshake] 同走 gate（同一会话的宿主→插件请求一次一个），超时回 null。
     */
    suspend fun callCapability(method: String, paramsJson: String = "", timeoutMs: Long = PluginCapabilities.TIMEOUT_MS): String? = gate.withLock {
        if (closed) return@withLock null
        val id = nextId.getAndIncrement()
        val reply = exchange(id, PluginProtocol.capability(id, method, paramsJson), timeoutMs)
            ?: return@withLock null
        if (reply.error != null) {
            note("能力 $method 失败：${reply.error}")
            return@withLock null
        }
        reply.resultJson
    }

    /** 收掉通道与协程，并让所有还在等的请求拿到「插件已关闭」。 */
    fun close() {
        // Repeat calls do nothing; the flag is set before teardown so requests still queued on the
        // gate see it.
        if (closed) return
        closed = true
        // Wrapped so a throwing transport or scope still lets state and waiters be settled below.
        runCatching { transport.close() }
        runCatching { scope.cancel() }
        _runtime.update { it.copy(state = PluginRuntimeState.Closed) }
        // Completing with an id -1 error reply wakes callers blocked in exchange right away
        // instead of at their time limit; their finally then removes their own entries.
        pending.values.forEach { it.complete(PluginLine.Reply(-1, null, "插件已关闭")) }
        pending.clear()
    }

    /**
     * 注册等待者 → 发送 → 等回包/时限 → 摘掉等待者。
     * 通道死了直接返回 null（不白等一个等不到的回包）。
     */
    private suspend fun exchange(id: Long, frame: String, timeoutMs: Long): PluginLine.Reply? {
        // The waiter is registered before sending, so a reply arriving before await starts still
        // finds it.
        val waiter = CompletableDeferred<PluginLine.Reply>()
        pending[id] = waiter
        return try {
            // An exception thrown by transport.send here reaches the caller, after finally has
            // removed the waiter.
            if (transport.send(frame)) {
                withTimeoutOrNull(timeoutMs) { waiter.await() }.also { reply ->
                    if (reply == null) note("插件 ${timeoutMs}ms 没有回包，按超时处理")
                }
            } else {
                // take(160) truncates the whole note, frame included, so long frames show only
                // their start.
                note("插件通道已关闭，$frame".take(160))
                null
            }
        } finally {
            // Removing on timeout or cancellation means a late reply is logged as unclaimed
            // instead of completing a dead waiter.
            pending.remove(id)
        }
    }

    /** 通道逐行喂进来。 */
    internal fun handleLine(raw: String) {
        // pending.remove hands a waiter out only once, so a second reply with the same id is
        // logged as unclaimed.
        when (val line = PluginProtocol.parse(raw)) {
            is PluginLine.Reply ->
                pending.remove(line.id)?.complete(line)
                    ?: note("收到一个没人等待的回包（id=${line.id}），已忽略")
            is PluginLine.Log ->
                if (line.text.isNotBlank()) note(line.text)
            is PluginLine.HostCall ->
                handleHostCall(line)
            is PluginLine.Notice ->
                handleNotice(line)
        }
    }

    /**
     * 把插件的 notice 送到宿主的 [onNotice]。在独立协程里执行，不堵住喂行的线程。
     */
    private fun handleNotice(line: PluginLine.Notice) {
        // A local copy lets the null check smart-cast the nullable property.
        val notice = onNotice
        if (notice == null) {
            // 这个场合没给通知能力——明白说出来，别装收了
            send(PluginProtocol.error(line.id, "这个插件没有通知能力（或用户关掉了），不能发通知"))
            return
        }
        // The id check comes after the capability check, so an id-less notice still gets an error
        // frame when notices are unavailable.
        if (line.id <= 0) {
            note("收到一条没有 id 的通知请求，已忽略")
            return
        }
        scope.launch {
            // Exceptions from the host lambda become a rejection reason, so the plugin always
            // receives either a result or an error for this id.
            val rejection = runCatching { notice(line.paramsJson) }
                .getOrElse { "发通知失败：${it.message ?: it.javaClass.simpleName}" }
            if (rejection == null) {
                note("已发通知")
                send(PluginProtocol.result(line.id))
            } else {
                note("通知没发出去：$rejection")
                send(PluginProtocol.error(line.id, rejection))
            }
        }
    }

    /**
     * 把插件的宿主方法调用送到宿主的 [hostCall]。在独立协程里执行，不堵住喂行的线程。
     * 得了答复回 result/error。
     */
    private fun handleHostCall(line: PluginLine.HostCall) {
        // Host calls are answered by callId through hostResult/hostError, separately from the
        // request ids in pending.
        val call = hostCall
        if (call == null) {
            // 这个场合没提供宿主方法能力——明白说，别装收到
            replyHost(line.callId, "客户端没有提供宿主服务：${line.method}")
            return
        }
        scope.launch {
            // An exception is turned into HostReply.Error, so the when below always has a reply to
            // send back.
            val reply = runCatching { call(line.method, line.paramsJson) }
                .getOrElse { HostReply.Error("宿主服务出错：${it.message ?: it.javaClass.simpleName}") }
            when (reply) {
                is HostReply.Ok -> {
                    note("宿主服务 ${line.method} 完成")
                    send(PluginProtocol.hostResult(line.callId, reply.json))
                }
                is HostReply.Error -> {
                    note("宿主服务 ${line.method} 被拒：${reply.message}")
                    replyHost(line.callId, reply.message)
                }
            }
        }
    }

    /** 回一个「宿主方法调用」的错误回包。 */
    private fun replyHost(callId: Long, message: String) {
        send(PluginProtocol.hostError(callId, message))
    }

    /** 往插件发一行回包；发不出去只记一条。 */
    private fun send(frame: String) {
        // A throwing send counts as a failed one.
        val ok = runCatching { transport.send(frame) }.getOrDefault(false)
        if (!ok) note("回包发不出去：通道已关")
    }

    /** 通道自己没了。 */
    internal fun handleClosed(reason: String?) {
        // close sets the same flag, so a channel drop after close is ignored.
        if (closed) return
        closed = true
        // Waiters receive the channel's own reason when it gives one.
        pending.values.forEach { it.complete(PluginLine.Reply(-1, null, reason ?: "插件已结束")) }
        pending.clear()
        if (!reason.isNullOrBlank()) {
            // Only the trimmed last 800 characters are kept, so a long reason retains its end.
            fail(reason.trim().takeLast(800))
        } else {
            _runtime.update { it.copy(state = PluginRuntimeState.Closed) }
        }
    }

    /**
     * Failed is recorded together with lastError, and the message is also logged.
     */
    private fun fail(message: String) {
        _runtime.update { it.copy(state = PluginRuntimeState.Failed, lastError = message) }
        note(message)
    }

    private fun note(text: String) {
        // lastLog keeps at most 300 characters; onLog receives the full text.
        _runtime.update { it.copy(lastLog = text.take(300)) }
        onLog(pluginId, text)
    }
}
