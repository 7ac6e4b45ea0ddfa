/*
 * Keeps plugin sessions for the whole app process, hands host events and capability requests to
 * ready plugins, runs their periodic tasks, and publishes engine state, per-plugin runtimes and a
 * bounded log through one StateFlow. ensureStarted or reload stores the context and host version,
 * then start launches startPlugins on the IO scope. The maps keyed by plugin id (sessions,
 * subscriptions, capabilities, task tables) are shared by every caller and are cleared together by
 * closeAll. Capability calls ask ready providers in plugin-id order. speedTest, selectNode and
 * transformConfig stop at the first usable answer, while sourceNodes and provideRules collect
 * answers from every provider.
 */
package cn.mimetra.clashclient.core.plugin.engine

import android.content.Context

import cn.mimetra.clashclient.core.plugin.InstalledPlugin
import cn.mimetra.clashclient.core.plugin.PluginCapabilities
import cn.mimetra.clashclient.core.plugin.PluginFeatureSettings
import cn.mimetra.clashclient.core.plugin.PluginManifest
import cn.mimetra.clashclient.core.plugin.PluginStore
import cn.mimetra.clashclient.core.plugin.PluginTask
import cn.mimetra.clashclient.core.plugin.PluginTasks
import cn.mimetra.clashclient.core.plugin.bridge.ClashNode
import cn.mimetra.clashclient.core.plugin.bridge.SingBoxConfig

import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

/**
 * 插件引擎 —— App 进程级单例。管插件会话的生命周期、事件分发、按能力调用
 * 插件（测速 / 选节点 / 补节点 / 补规则 / 改写配置）和定时任务，并把运行状态
 * 与日志汇总进 [snapshot]。
 */
object PluginEngine {
    /**
     * Result shown for a user-triggered action; every outcome built in this object carries a
     * non-empty message.
     */
    data class ActionOutcome(
        val ok: Boolean,
        val message: String,
    )

    /**
     * Replaced as a whole value through update, so a collector never sees state, plugins and logs
     * from different moments.
     */
    data class EngineSnapshot(
        val state: EngineState = EngineState.Stopped,
        val detail: String = "",
        val plugins: Map<String, PluginRuntime> = emptyMap(),
        val logs: List<String> = emptyList(),
    )

    enum class EngineState { Stopped, Starting, Ready, Unavailable }

    internal const val MAX_PLUGINS = 8   // 全插件总数上限
    /**
     * appendLog drops the oldest lines beyond this count, so writing the 121st line evicts the
     * first.
     */
    private const val MAX_LOG_LINES = 120

    /**
     * SupervisorJob keeps one failing hook, task or watcher from cancelling the scope and its
     * sibling coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every write goes through update, which applies copy atomically even when several IO
     * coroutines write at once.
     */
    internal val _snapshot = MutableStateFlow(EngineSnapshot())
    val snapshot: StateFlow<EngineSnapshot> = _snapshot.asStateFlow()

    /**
     * Written on each ensureStarted or reload and read from IO coroutines, hence volatile.
     */
    @Volatile
    internal var appContext: Context? = null
    @Volatile
    private var hostVersion: String = ""
    @Volatile
    private var hostSnapshotProvider: (() -> JSONObject?)? = null
    @Volatile
    private var started = false

    /**
     * Not volatile; start, startScheduler and closeAll replace these handles.
     */
    private var job: Job? = null
    private var schedulerJob: Job? = null

    /**
     * Keyed by plugin id; the concurrent map lets dispatch and scheduler loops iterate while
     * sessions are added or removed.
     */
    internal val sessions = ConcurrentHashMap<String, PluginSession>()
    /**
     * Plugin id to hook event names; a missing entry counts as no subscriptions.
     */
    internal val subscriptions = ConcurrentHashMap<String, Set<String>>()
    /**
     * Plugin id to declared capability names, read by providers; a missing entry counts as none.
     */
    internal val capabilities = ConcurrentHashMap<String, Set<String>>()
    // 只在 logLock 里读写。
    private val logs = ArrayDeque<String>()
    private val logLock = Any()

    /** 宿主能力；状态快照来自 [setHostSnapshotProvider] 设进来的提供者。 */
    internal val hostServices = HostServices(snapshot = { hostSnapshotProvider?.invoke() ?: error("客户端还没准备好状态快照") })

    internal val taskSchedules = ConcurrentHashMap<String, List<PluginTask>>()
    internal val taskLastRun = ConcurrentHashMap<String, Long>() // key = pluginId/taskId
    /**
     * add returns false while a key is present, and tickTasks relies on that to skip a task that
     * is still running.
     */
    internal val taskRunning = ConcurrentHashMap.newKeySet<String>() // 正在跑的任务，防重入

    /**
     * Passing null turns host snapshots off again; this can be called before or after the engine
     * starts.
     */
    fun setHostSnapshotProvider(provider: (() -> JSONObject?)?) {
        hostSnapshotProvider = provider
    }

    fun ensureStarted(context: Context, store: PluginStore, hostVersion: String) {
        appContext = context.applicationContext
        this.hostVersion = hostVersion
        // The context and host version are refreshed even on an early return. The engine starts
        // again only when the earlier run was cancelled or ended without a Ready engine.
        if (started && (job?.isActive == true || _snapshot.value.state == EngineState.Ready)) return
        started = true
        start(store, hostVersion)
    }

    /**
     * Unlike ensureStarted, this always tears down. closeAll runs first, so sessions and schedules
     * from the old run are closed before the new startPlugins run.
     */
    fun reload(context: Context, store: PluginStore, hostVersion: String) {
        appContext = context.applicationContext
        this.hostVersion = hostVersion
        started = true
        closeAll()
        start(store, hostVersion)
    }

    /**
     * Fire-and-forget: each matching session gets its own coroutine, so a slow plugin never delays
     * the others and this returns before any plugin sees the event. Ready state is checked only at
     * dispatch time.
     */
    fun dispatchHook(event: String, hostJson: String) {
        val targets = sessions.values.filter { session ->
            event in (subscriptions[session.pluginId] ?: emptySet()) && session.runtime.value.state == PluginRuntimeState.Ready
        }
        if (targets.isEmpty()) return
        for (session in targets) {
            scope.launch { runDispatchHook(session, event, hostJson) }
        }
    }

    /**
     * 立即执行插件的功能 [actionId]，把插件回包解析成 [ActionOutcome]。
     */
    suspend fun runAction(pluginId: String, actionId: String, input: String, hostJson: String): ActionOutcome {
        // A missing session and a session that is not Ready both fail fast, without calling the
        // plugin.
        val session = sessions[pluginId] ?: return ActionOutcome(false, "插件没有在运行，先回插件页让它启动")
        val state = session.runtime.value.state
        if (state != PluginRuntimeState.Ready) {
            return ActionOutcome(false, "插件当前是「${stateText(state)}」，稍后再点")
        }
        appendLog("$pluginId: 执行功能 $actionId")
        // An exception from invoke is folded into null, so it produces the same failed outcome as
        // a missing reply.
        val raw = runCatching { session.invoke(actionId, input, hostJson) }.getOrNull()
        return parseActionOutcome(raw).also { out ->
            if (out.ok) appendLog("$pluginId: 功能 $actionId 完成")
            else appendLog("$pluginId: 功能 $actionId 失败：${out.message}")
        }
    }

    /** 已就绪且声明了 [capability] 的插件会话，排好序返回。 */
    private fun providers(capability: String): List<PluginSession> =
        sessions.values
            .filter { capability in (capabilities[it.pluginId] ?: emptySet()) && it.runtime.value.state == PluginRuntimeState.Ready }
            .sortedBy { it.pluginId }

    /**
     * 主动测延迟：把 [names] 交给测速插件，第一个给回非空结果的算数。
     */
    suspend fun speedTest(names: List<String>): Map<String, Int> {
        // An empty list returns at once without calling any plugin.
        if (names.isEmpty()) return emptyMap()
        // Input looks like {"nodes":["HK","JP"]}. A null reply, unparsable JSON or an empty map
        // all fall through to the next provider.
        val input = JSONObject().put("nodes", JSONArray(names)).toString()
        for (session in providers(PluginCapabilities.SPEED_TESTER)) {
            val result = session.callCapability(PluginProtocol.METHOD_TEST, input) ?: continue
            val map = runCatching { parseDelays(result) }.getOrNull() ?: continue
            if (map.isNotEmpty()) {
                appendLog("${session.pluginId}: 测速给了 ${map.size} 个结果")
                return map
            }
        }
        return emptyMap()
    }

    /**
     * Example:
     * {"results":[{"node":"HK","delayMs":80},{"node":"JP","error":"timeout"},{"node":""}]} gives
     * {HK=80, JP=-1}; the blank node is skipped, a repeated node keeps its last value, and
     * LinkedHashMap keeps the plugin's order.
     */
    private fun parseDelays(raw: String): Map<String, Int> {
        val results = JSONObject(raw).optJSONArray("results") ?: return emptyMap()
        val map = LinkedHashMap<String, Int>()
        for (i in 0 until results.length()) {
            val item = results.optJSONObject(i) ?: continue
            val node = item.optString("node").takeIf { it.isNotEmpty() } ?: continue
            // 出错或没带延迟都记 -1。
            map[node] = if (item.has("error") && !item.isNull("error")) -1 else item.optInt("delayMs", -1)
        }
        return map
    }

    /**
     * 让选节点插件从 [candidates] 里选一个，返回它的名字；没人选、或选的不在
     * [candidates] 里，返回 null。
     */
    suspend fun selectNode(candidates: List<String>): String? {
        if (candidates.isEmpty()) return null
        // Input looks like {"nodes":[{"name":"HK"}]}, one object per candidate.
        val input = JSONObject().put("nodes", JSONArray().apply { candidates.forEach { put(JSONObject().put("name", it)) } }).toString()
        for (session in providers(PluginCapabilities.NODE_SELECTOR)) {
            val result = session.callCapability(PluginProtocol.METHOD_SELECT, input) ?: continue
            val picked = runCatching { JSONObject(result).optString("node") }.getOrNull().orEmpty()
            if (picked.isEmpty()) continue
            // This guard means the returned name always comes from candidates.
            if (picked !in candidates) {
                appendLog("${session.pluginId}: 选的是 $picked，不在当前节点列表里，忽略")
                continue
            }
            appendLog("${session.pluginId}: 选中 $picked")
            return picked
        }
        return null
    }

    /**
     * 问源头要节点，返回拼好的 sing-box outbound。插件给的节点之间撞名一律改名
     * 不覆盖。
     */
    suspend fun sourceNodes(): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        // Starts empty for each call, so only names among plugin-supplied nodes are compared,
        // across all providers together.
        val taken = HashSet<String>()
        for (session in providers(PluginCapabilities.NODE_SOURCE)) {
            val result = session.callCapability(PluginProtocol.METHOD_GET_NODES) ?: continue
            val nodes = runCatching { JSONObject(result).optJSONArray("nodes") }.getOrNull() ?: continue
            var added = 0
            for (i in 0 until nodes.length()) {
                val item = nodes.optJSONObject(i) ?: continue
                val name = item.optString("name").trim()
                if (name.isEmpty()) continue
                // Clash 节点 → sing-box outbound。
                val outbound = ClashNode.toOutbound(item, uniqueTag(name, taken))
                if (outbound != null) { out.add(outbound); added++ }
            }
            appendLog("${session.pluginId}: 补充 $added 个节点（给了 ${nodes.length()} 个）")
        }
        return out
    }

    /**
     * Example: with taken = {HK}, "HK" gives "HK·插件2"; if that is also taken, "HK·插件3". The
     * returned tag is added to taken.
     */
    private fun uniqueTag(name: String, taken: MutableSet<String>): String {
        if (name !in taken) { taken.add(name); return name }
        var n = 2
        while ("$name·插件$n" in taken) n++
        return "$name·插件$n".also { taken.add(it) }
    }

    /**
     * 问规则源要规则行；[existing] 是已有规则行，一并交给插件。
     */
    suspend fun provideRules(existing: List<String>): List<String> {
        // Every rule provider receives the same existing list; rules added by earlier providers
        // are not shown to later ones.
        val input = JSONObject().put("existing", JSONArray(existing)).toString()
        // Lines are concatenated in provider order; duplicates and overlaps with existing are
        // kept.
        val out = ArrayList<String>()
        for (session in providers(PluginCapabilities.RULE_PROVIDER)) {
            val result = session.callCapability(PluginProtocol.METHOD_GET_RULES, input) ?: continue
            val rules = runCatching { JSONObject(result).optJSONArray("rules") }.getOrNull() ?: continue
            var added = 0
            for (i in 0 until rules.length()) {
                val line = rules.optString(i).trim()
                if (line.isEmpty()) continue
                out.add(line); added++
            }
            appendLog("${session.pluginId}: 补充 $added 条规则")
        }
        return out
    }

    /**
     * 问配置改写器要新的 JSON 配置。配置先经 SingBoxConfig.mask 换成占位符再交给
     * 插件，改写结果用 unmask 还原；占位符被动过或结果不是合法 JSON 就不采用。
     */
    suspend fun transformConfig(configJson: String): String? {
        // If masking fails, no plugin is called. The masked JSON text travels under the key
        // "yaml".
        val masked = SingBoxConfig.mask(configJson) ?: return null
        val input = JSONObject().put("yaml", masked.content).toString()
        for (session in providers(PluginCapabilities.CONFIG_TRANSFORMER)) {
            val result = session.callCapability(PluginProtocol.METHOD_TRANSFORM, input) ?: continue
            val yaml = runCatching { JSONObject(result).optString("yaml") }.getOrNull().orEmpty()
            if (yaml.isEmpty()) continue
            val restored = SingBoxConfig.unmask(yaml, masked.table)
            if (restored == null) {
                appendLog("${session.pluginId}: 配置里的占位符被改动了，这次改写不采用")
                continue
            }
            // 只认合法 JSON。
            if (runCatching { JSONObject(restored) }.isFailure) {
                appendLog("${session.pluginId}: 改写后的配置不是合法 JSON，不采用")
                continue
            }
            appendLog("${session.pluginId}: 已改写配置（${configJson.length} → ${restored.length} 字符）")
            return restored
        }
        return null
    }

    /**
     * Examples: {} gives success "已完成"; {"ok":false} gives the no-reason failure; {"ok":"yes"}
     * fails as non-boolean. An explicit JSON null is JSONObject.NULL rather than Kotlin null, so
     * "ok":null also fails.
     */
    internal fun parseActionOutcome(raw: String?): ActionOutcome {
        if (raw == null) return ActionOutcome(false, "插件没有回包（等满 30 秒），已放弃")
        val obj = runCatching { JSONObject(raw) }.getOrNull()
            ?: return ActionOutcome(false, "插件回的不是 JSON：${raw.take(120)}")
        // ok 要么是布尔，要么省略（省略算成功）；别的类型一律当失败。
        val ok = when (val field = obj.opt("ok")) {
            null -> true                       // 省略 = true
            is Boolean -> field
            else -> return ActionOutcome(false, "插件回的 ok 不是布尔值：$field")
        }
        val message = obj.optString("message").trim()
        return if (ok) ActionOutcome(true, message.ifEmpty { "已完成" })
        else ActionOutcome(false, message.ifEmpty { "插件报告执行失败，但没说原因" })
    }

    /**
     * The when is exhaustive, so adding a PluginRuntimeState value requires a text here.
     */
    private fun stateText(state: PluginRuntimeState): String = when (state) {
        PluginRuntimeState.Stopped -> "未启动"
        PluginRuntimeState.Starting -> "正在启动"
        PluginRuntimeState.Ready -> "已就绪"
        PluginRuntimeState.Failed -> "启动失败"
        PluginRuntimeState.Closed -> "已停止"
    }

    /**
     * Clearing started makes the next ensureStarted start fresh. Logs stay in the snapshot while
     * plugins are emptied.
     */
    fun shutdown() {
        started = false
        closeAll()
        _snapshot.update { it.copy(state = EngineState.Stopped, plugins = emptyMap()) }
    }

    private fun start(store: PluginStore, hostVersion: String) {
        // Cancelling the previous job first keeps at most one startPlugins run alive.
        job?.cancel()
        job = scope.launch { startPlugins(store, hostVersion) }
    }

    /** 插件声明了 notification、用户也没关这项功能时，才给它通知处理器。 */
    internal fun noticeHandlerFor(
        context: Context,
        pluginId: String,
        manifest: PluginManifest,
        features: PluginFeatureSettings,
    ): (suspend (String) -> String?)? {
        // Both checks must pass; if either fails, the plugin gets no notice handler at all.
        val declared = PluginCapabilities.NOTIFICATION in manifest.capabilities
        val enabled = features.isFeatureEnabled(PluginCapabilities.NOTIFICATION)
        return if (declared && enabled) { paramsJson -> postPluginNotice(context, manifest, pluginId, paramsJson) } else null
    }

    /** 任务要同时过两道关：插件声明了 tasks，用户也没关「定时任务」。 */
    internal fun tasksEnabled(
        pluginId: String,
        manifest: PluginManifest,
        features: PluginFeatureSettings,
    ): Boolean {
        // An undeclared capability is skipped silently; only a user-disabled feature is logged.
        if (PluginCapabilities.TASKS !in manifest.capabilities) return false
        if (!features.isFeatureEnabled(PluginCapabilities.TASKS)) {
            appendLog("$pluginId: 「定时任务」被关掉了，不排期")
            return false
        }
        return true
    }

    /**
     * Cancelling first keeps at most one scan loop. With no schedules, no loop runs and the handle
     * is cleared.
     */
    internal fun startScheduler() {
        schedulerJob?.cancel()
        if (taskSchedules.isEmpty()) { schedulerJob = null; return }
        schedulerJob = scope.launch {
            while (true) {
                // runCatching keeps a throwing tick from ending the loop, so the next scan still
                // happens after the delay.
                runCatching { tickTasks() }
                delay(PluginTasks.SCAN_INTERVAL_MS)
            }
        }
        appendLog("定时任务已开始（每 15 秒扫一次）")
    }

    // ==================== scheduler ====================

    /** 跑所有到点的任务；同一任务还在跑时不重入。 */
    internal fun tickTasks(now: Long = System.currentTimeMillis()) {
        if (taskSchedules.isEmpty()) return
        // Host JSON is built once per tick and shared by every task launched in that tick.
        val host = currentHostJson()
        for ((id, session) in sessions) {
            val tasks = taskSchedules[id] ?: continue
            if (session.runtime.value.state != PluginRuntimeState.Ready) continue
            for (task in tasks) {
                val key = "$id/${task.id}"
                // A task that has never run counts from 0L, which PluginTasks.isDue is asked to
                // judge like any other last-run time.
                val last = taskLastRun[key] ?: 0L
                // isDue is checked before taskRunning.add, so a key is reserved only for a task
                // that is due.
                if (!PluginTasks.isDue(last, now, task.everySeconds) || !taskRunning.add(key)) continue
                // Last-run time is stamped at launch, not at completion, so the interval is
                // measured between starts.
                taskLastRun[key] = now
                appendLog("$id: 执行定时任务 ${task.id}")
                scope.launch { runCatching { runTaskAndRelease(session, task, host, key) } }
            }
        }
    }

    /**
     * A null provider, a provider that throws, or a blank result all give "{}".
     */
    private fun currentHostJson(): String =
        runCatching { hostSnapshotProvider?.invoke()?.toString() }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "{}"

    // ==================== runtime wiring ====================

    internal suspend fun startPython(context: Context): String {
        // The isStarted check makes starting Python a one-time step per process; it runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            if (!Python.isStarted()) Python.start(AndroidPlatform(context))
        }
        // If the bridge call fails, info is "" and describePython falls back to "CPython".
        val info = runCatching {
            Python.getInstance().getModule("cncp_bridge").callAttr("python_info").toString()
        }.getOrDefault("")
        return describePython(info)
    }

    /** 从 python_info 的 JSON 里拿「实现 + 版本」做副标题，取不到就给 CPython。 */
    internal fun describePython(json: String): String {
        return runCatching {
            val o = JSONObject(json)
            val impl = o.optString("implementation", "").trim().ifEmpty { "CPython" }
            val ver = o.optString("python", "").trim()
            if (ver.isNotEmpty()) "$impl $ver" else impl
        }.getOrNull() ?: "CPython"
    }

    internal suspend fun runnablePlugins(store: PluginStore, hostVersion: String): List<InstalledPlugin> =
        withContext(Dispatchers.IO) { collectRunnablePlugins(store, hostVersion) }

    /** 监视插件会话，把它的运行状态写进 [snapshot]（失败原因由会话自己记日志）。 */
    internal fun watch(session: PluginSession) {
        // One long-lived coroutine per session, living in the engine scope.
        scope.launch { session.watch() }
    }

    /**
     * Changes only state and detail; plugins and logs keep their current values.
     */
    internal fun finish(state: EngineState, detail: String) {
        _snapshot.update { it.copy(state = state, detail = detail) }
    }

    // ==================== helpers ====================

    private fun closeAll() {
        // The scheduler is cancelled first, so no tick launches tasks on sessions being closed.
        schedulerJob?.cancel(); schedulerJob = null
        // Close errors are swallowed, so one failing session still lets the rest close and the
        // maps clear.
        sessions.values.forEach { runCatching { it.close() } }
        sessions.clear()
        subscriptions.clear()
        capabilities.clear()
        taskSchedules.clear()
        taskLastRun.clear()
        taskRunning.clear()
    }

    internal fun appendLog(line: String) {
        synchronized(logLock) {
            logs.addLast(line)
            while (logs.size > MAX_LOG_LINES) logs.removeFirst()
            // The list is copied under the lock, and the snapshot is updated inside it too, so
            // published logs always match append order.
            val lines = logs.toList()
            _snapshot.update { it.copy(logs = lines) }
        }
    }
}
