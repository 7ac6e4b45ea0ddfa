/*
 * Starts the Python interpreter, then builds one PluginSession for each runnable plugin and
 * records it in PluginEngine's shared maps before starting it and running the handshake. A missing
 * context or a failed interpreter ends the run early as Unavailable. A failure in one plugin is
 * only logged, and the loop moves on. The run then sets the engine to Ready and starts the
 * scheduler.
 */
package cn.mimetra.clashclient.core.plugin.engine

import cn.mimetra.clashclient.core.plugin.PluginPermission
import cn.mimetra.clashclient.core.plugin.PluginStore
import kotlinx.coroutines.flow.update
import java.io.File

/**
 * 把所有该跑的插件拉起来：逐个 start → handshake，并把状态写进 [PluginEngine]。
 * 没有 manifest 的插件跳过；某个起不来不影响其它。
 * 最后把引擎置为 Ready（解释器起不来则为 Unavailable）并启动调度器。
 */
internal suspend fun startPlugins(store: PluginStore, hostVersion: String) {
    PluginEngine._snapshot.update { it.copy(PluginEngine.EngineState.Starting, "正在启动解释器…") }

    val ctx = PluginEngine.appContext
    if (ctx == null) {
        PluginEngine.finish(PluginEngine.EngineState.Unavailable, "引擎没有初始化（缺少 Context）")
        return
    }

    // 启动 Python 解释器。
    val pythonLabel =
        runCatching { PluginEngine.startPython(ctx) }
            .getOrElse {
                // Any exception from startPython ends startup here. A message-less exception falls
                // back to its class name.
                PluginEngine.finish(
                    PluginEngine.EngineState.Unavailable,
                    "解释器启动失败：${it.message ?: it.javaClass.simpleName}",
                )
                return
            }

    // 取可运行的插件（读取失败按空列表处理），最多 8 个。
    val runnable =
        runCatching { PluginEngine.runnablePlugins(store, hostVersion) }
            .getOrDefault(emptyList())
            .take(PluginEngine.MAX_PLUGINS)
    // With an empty list the loop body never runs, and the engine still reaches Ready with 0
    // plugins.
    for (plugin in runnable) {
        val manifest = plugin.manifest ?: continue
        // 插件所在目录。
        val pluginDir = File(store.rootDir, plugin.dirName)

        // Each session shares handleHostCall for host calls, gets its own notice handler, and logs
        // through a callback that prefixes the plugin id.
        val session =
            PluginSession(
                plugin.id,
                PythonPluginTransport(pluginDir, manifest.entry),
                ::handleHostCall,
                PluginEngine.noticeHandlerFor(ctx, plugin.id, manifest, plugin.features),
                { id, message -> PluginEngine.appendLog("$id: $message") },
            )
        // Tasks are registered only when the manifest lists some and tasksEnabled allows them.
        // taskLastRun keys take the form pluginId/taskId, for example "a/sync".
        if (manifest.tasks.isNotEmpty() && PluginEngine.tasksEnabled(plugin.id, manifest, plugin.features)) {
            // 登记任务，并把每个任务的上次运行时间记为现在。
            PluginEngine.taskSchedules[plugin.id] = manifest.tasks
            val now = System.currentTimeMillis()
            for (task in manifest.tasks) PluginEngine.taskLastRun["${plugin.id}/${task.id}"] = now
            PluginEngine.appendLog("${plugin.id}: 登记 ${manifest.tasks.size} 个定时任务")
        }
        // 权限目前不做限制，这里只记下插件声明要这些能力。
        val declared = manifest.permissions.map { PluginPermission.fromWire(it)?.label ?: it }
        if (declared.isNotEmpty()) {
            PluginEngine.appendLog("${plugin.id}: 插件声明需要「${declared.joinToString("、")}」（仅告知，本版本不做限制）")
        }
        // These maps are filled before start. A plugin whose start or handshake fails therefore
        // stays registered and is counted in the final total.
        PluginEngine.sessions[plugin.id] = session
        PluginEngine.subscriptions[plugin.id] = plugin.features.enabledHooks(manifest).toSet()
        PluginEngine.capabilities[plugin.id] = plugin.features.effectiveFeatures(manifest).toSet()
        PluginEngine.watch(session)

        // start returns an error message or null. On an error the handshake is skipped.
        val startError = session.start()
        if (startError != null) {
            PluginEngine.appendLog("${plugin.id}: $startError")
            continue
        }
        // 握手成功即就绪。
        val ready = session.handshake(hostVersion)
        if (ready) {
            val subscribed = PluginEngine.subscriptions[plugin.id]?.size ?: 0
            PluginEngine.appendLog(
                if (subscribed > 0) {
                    "${plugin.id}: 已就绪（apiVersion 1.0，订阅 $subscribed 个事件）"
                } else {
                    "${plugin.id}: 已就绪（apiVersion 1.0，未订阅事件）"
                },
            )
        } else {
            PluginEngine.appendLog("${plugin.id}: 握手失败，见上面的原因")
        }
    }

    // Only the first space in the interpreter label becomes a full-width colon, so "A B C" becomes
    // "A：B C".
    PluginEngine.finish(
        PluginEngine.EngineState.Ready,
        "${pythonLabel.replaceFirst(' ', '：')} 已加载 ${PluginEngine.sessions.size} 个插件",
    )
    // This line is not reached on either early Unavailable return.
    PluginEngine.startScheduler()
}
