/*
 * Holds one plugin's switches as an immutable value: a set of switched-off capability names, and
 * an optional allow-list of hooks where null means every hook the manifest declares. Reads
 * intersect these switches with a PluginManifest, so names the manifest does not declare never
 * take effect. Edits return copies, normalized folds a full hook list back to null, and
 * toJson/fromJson round-trip the state as JSON.
 */
package cn.mimetra.clashclient.core.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * 插件开关：关掉了哪些能力、开着哪些钩子。
 *
 *   - disabledFeatures — 被关掉的能力名
 *   - hookOverrides    — 开着的钩子名单；null 表示没改过，沿用清单声明的全部钩子
 */
data class PluginFeatureSettings(
    val disabledFeatures: Set<String> = emptySet(),
    val hookOverrides: Set<String>? = null,
) {
    /** 某句宿主能力当前是否开着。 */
    fun isFeatureEnabled(capability: String): Boolean = capability !in disabledFeatures

    /** 对单包清单求交：开着的能力里，声明过的那部分。 */
    fun effectiveFeatures(manifest: PluginManifest): List<String> =
        manifest.capabilities.filter { isFeatureEnabled(it) }

    /** 对单包清单求交：开着的钩子里，该单包真声明过的那部分（按清单顺序）。 */
    fun enabledHooks(manifest: PluginManifest): List<String> {
        // Switching off the HOOKS capability silences every hook, even when hookOverrides lists
        // some.
        if (!isFeatureEnabled(PluginCapabilities.HOOKS)) return emptyList()
        if (PluginCapabilities.HOOKS !in manifest.capabilities) return emptyList()
        // Example: with manifest hooks [connect.before, disconnect], null overrides give both;
        // overrides {disconnect, foo} give [disconnect], and foo is dropped because it is not
        // declared.
        val overrides = hookOverrides ?: manifest.hooks.toSet()
        return manifest.hooks.filter { it in overrides }
    }

    fun isHookEnabled(event: String, manifest: PluginManifest): Boolean = event in enabledHooks(manifest)

    /** 单包改过钩子开关吗。 */
    fun hasHookOverrides(): Boolean = hookOverrides != null

    /**
     * Set plus and minus make repeated toggles idempotent; a capability can be disabled even if no
     * manifest declares it.
     */
    fun withFeature(capability: String, enabled: Boolean): PluginFeatureSettings =
        copy(
            disabledFeatures = if (enabled) disabledFeatures - capability else disabledFeatures + capability,
        )

    fun withHook(event: String, enabled: Boolean, manifest: PluginManifest): PluginFeatureSettings {
        // The first edit turns a null override into the full declared set before adding or
        // removing, so one hook can be switched off without touching the others.
        if (event !in manifest.hooks) return this
        val overrides = hookOverrides ?: manifest.hooks.toSet()
        return copy(
            hookOverrides = if (enabled) overrides + event else overrides - event,
        )
    }

    /**
     * 纯净化：
     *   - 钩子名单等于清单全集 → 收敛到 null（"没改过"）。
     * 不在清单里的名字这里不处理，由 [enabledHooks] 按清单过滤。
     */
    fun normalized(manifest: PluginManifest): PluginFeatureSettings {
        val overrides = hookOverrides ?: return this
        // Set equality ignores order; an override set holding an extra undeclared name stays
        // non-null.
        return copy(
            hookOverrides = if (overrides == manifest.hooks.toSet()) null else overrides,
        )
    }

    fun toJson(): String {
        val root = JSONObject()
        if (disabledFeatures.isNotEmpty()) {
            // The key is left out when the set is empty, which fromJson reads back as an empty
            // set; sorting keeps the output stable.
            root.put("disabledFeatures", JSONArray(disabledFeatures.sorted()))
        }
        // An empty but non-null override (all hooks off) is written as an empty array, which stays
        // distinct from a missing key (null).
        hookOverrides?.let { root.put("hooks", JSONArray(it.sorted())) }
        return root.toString()
    }

    companion object {
        val DEFAULT = PluginFeatureSettings()

        fun fromJson(text: String?): PluginFeatureSettings {
            if (text.isNullOrBlank()) return DEFAULT
            return try {
                val root = JSONObject(text)
                PluginFeatureSettings(
                    disabledFeatures = root.optJSONArray("disabledFeatures").readStringSet(),
                    hookOverrides = root.optJSONArray("hooks")?.readStringSet(),
                )
            } catch (_: Throwable) {
                // Any parse failure discards the whole stored value.
                DEFAULT
            }
        }

        private fun JSONArray?.readStringSet(): Set<String> {
            if (this == null) return emptySet()
            val out = linkedSetOf<String>()
            for (i in 0 until this.length()) {
                // Trimmed and lowercased, so "Foo" and " foo" collapse into one entry; the linked
                // set keeps first-seen order.
                val v = this.optString(i).trim().lowercase()
                if (v.isNotEmpty()) out += v
            }
            return out
        }
    }
}
