/*
 * Removes a plugin by its id and turns any thrown error into false.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.plugin.InstalledPlugin

/** 从插件库移除插件；出错时返回 false。 */
internal suspend fun MainActivity.removePluginFromStore(plugin: InstalledPlugin): Boolean {
    return try {
        // When nothing is thrown, the store's own result is returned unchanged.
        pluginStore.remove(plugin.id)
    } catch (_: Throwable) {
        false
    }
}
