/*
 * Converts plugin access levels to and from wire names and ordinal stops; the fallback lookups
 * resolve unknown input to Isolated.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 插件访问等级。[stop] 即枚举序号；[wireName] 是序列化用的名称，[label] 是展示文案。
 */
enum class PluginAccessLevel(
    val wireName: String,
    val label: String,
) {
    Isolated("isolated", "隔离"),
    Restricted("restricted", "受限"),
    Trusted("trusted", "受信任"),
    ;

    val stop: Int get() = ordinal

    companion object {
        fun fromWire(raw: String?): PluginAccessLevel? {
            // Surrounding spaces and case are ignored, so " Trusted " gives Trusted, while null
            // gives null.
            val normalized = raw?.trim()?.lowercase()
            return entries.firstOrNull { it.wireName == normalized }
        }

        /** 无法识别的值回落到 [Isolated]。 */
        fun fromWireOrIsolated(raw: String?): PluginAccessLevel =
            fromWire(raw) ?: Isolated

        /**
         * Out-of-range stops, including negative ones, give Isolated; stops follow declaration
         * order.
         */
        fun fromStop(stop: Int): PluginAccessLevel = entries.getOrNull(stop) ?: Isolated
    }
}
