/*
 * Passes the manifest name and JSON params to PluginNotifier.post and returns its result
 * unchanged. A log entry is written only when that result is null.
 */
package cn.mimetra.clashclient.core.plugin.engine

import android.content.Context
import cn.mimetra.clashclient.core.plugin.PluginManifest

/**
 * 给一个插件构造它的 notice 处理器：发一条系统通知
 *（见 PluginNotifier），发出成功就记一笔日志；返回 PluginNotifier 的结果。
 */
internal fun postPluginNotice(
    context: Context,
    manifest: PluginManifest,
    pluginId: String,
    paramsJson: String,
): String? =
    PluginNotifier.post(
        context,
        manifest.name,
        paramsJson,
    ).also {
        if (it == null) {
            PluginEngine.appendLog("$pluginId: 已发通知")
        }
    }
