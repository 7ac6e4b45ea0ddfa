/*
 * Orders plugin sessions by the natural ordering of their pluginId values.
 */
package cn.mimetra.clashclient.core.plugin.engine

/** 按插件 id 排序。 */
internal class PluginIdComparator : Comparator<PluginSession> {
    override fun compare(a: PluginSession, b: PluginSession): Int =
        compareValues(a.pluginId, b.pluginId)
}
