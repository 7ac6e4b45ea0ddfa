/*
 * Installs a plugin from a source entry into the activity's plugin store, reporting any throw as a
 * failure result.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.plugin.InstallResult
import cn.mimetra.clashclient.core.plugin.PluginSourceEntry

/** 从插件源安装；任何异常都转成带异常信息的 [InstallResult.Failed]。 */
internal fun MainActivity.installPluginFromSource(entry: PluginSourceEntry): InstallResult =
    try {
        // The activity's cacheDir is passed along with the entry and store.
        pluginSourceClient.installFromSource(entry, pluginStore, cacheDir)
    } catch (t: Throwable) {
        InstallResult.Failed(t.message ?: "安装失败")
    }
