/*
 * Turns the plugin client's index fetch into a result value, so a throw becomes a failure.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.plugin.PluginSourceFetch

/** 读取插件源索引；任何异常都转成带异常信息的 [PluginSourceFetch.Failed]。 */
internal fun MainActivity.fetchPluginSourceIndex(url: String): PluginSourceFetch =
    try {
        pluginSourceClient.fetchIndex(url)
    } catch (t: Throwable) {
        // A null exception message falls back to a fixed text.
        PluginSourceFetch.Failed(t.message ?: "读取插件源失败")
    }
