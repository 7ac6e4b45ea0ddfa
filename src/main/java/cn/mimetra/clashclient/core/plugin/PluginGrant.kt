/*
 * Stores one plugin's access decision as a level, a raw sandbox flag and a set of granted
 * permission wire names. Checks go through sandboxOn, which derives the effective sandbox from
 * level, so a stale raw flag cannot loosen Isolated or tighten Trusted. The with* methods return
 * copies and take the declared permission set, so grants stay within it. toJson/fromJson persist
 * the state and repair it per level on load.
 */
package cn.mimetra.clashclient.core.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * 单个插件的权限裁决态。
 *
 * level 决定 sandbox 和 granted 的解读：
 *   - Isolated: sandbox 强制 true（由 [normalized] 收敛），granted 必空
 *   - Trusted:  sandbox 必 false，granted = 声明
 *   - Restricted: sandbox 自由；关沙盒时 granted 预填为全部声明（见 [withSandbox]）
 */
data class PluginGrant(
    val level: PluginAccessLevel = PluginAccessLevel.Isolated,
    val sandbox: Boolean = true,
    val granted: Set<String> = emptySet(),
) {
    /** 沙盒开没开 —— 这是个派生量，由 level 决定；读判定一律走它。 */
    val sandboxOn: Boolean
        get() = when (level) {
            PluginAccessLevel.Isolated -> true
            PluginAccessLevel.Trusted -> false
            // Only Restricted honours the stored flag.
            PluginAccessLevel.Restricted -> sandbox
        }

    /** 沙盒关着 → 调什么都放行；开着 → 查白名单。 */
    fun allows(permission: PluginPermission): Boolean = !sandboxOn || permission.wireName in granted

    /**
     * An unrecognised wire name is denied even with the sandbox off, because the lookup yields
     * null before allows is reached.
     */
    fun allows(wireName: String): Boolean = PluginPermission.fromWire(wireName)?.let { allows(it) } ?: false

    /** 权限开关可操作 = 非隔离且沙盒开着。 */
    val permissionsEditable: Boolean
        get() = level != PluginAccessLevel.Isolated && sandboxOn

    /** 沙盒开关只在受限档可调；另两档下它是固定的。 */
    val sandboxEditable: Boolean get() = level == PluginAccessLevel.Restricted

    /** 换档位——三个字段一起改。 */
    fun withLevel(level: PluginAccessLevel, declared: Set<String>): PluginGrant = when (level) {
        // 进隔离档时已有授权一律剥掉
        PluginAccessLevel.Isolated -> copy(level = level, sandbox = true, granted = emptySet())
        // Trusted grants everything declared; a later move to Restricted keeps these through the
        // intersection.
        PluginAccessLevel.Trusted -> copy(level = level, sandbox = false, granted = declared)
        // Keeps the stored sandbox flag; e.g. granted {a,b} with declared {b,c} becomes {b}.
        PluginAccessLevel.Restricted -> copy(level = level, granted = granted.intersect(declared))
    }

    /** 受限档的逐项开关——非受限、沙盒关着或未声明的权限一律空操作。 */
    fun withPermission(permission: PluginPermission, enabled: Boolean, declared: Set<String>): PluginGrant {
        // With the sandbox off every permission is already allowed, so per-item toggles only apply
        // while it is on.
        if (level != PluginAccessLevel.Restricted || !sandboxOn) return this
        if (permission.wireName !in declared) return this
        return copy(
            granted = if (enabled) granted + permission.wireName else granted - permission.wireName,
        )
    }

    /** 受限档的沙盒开关：
     *  - 非受限空操作（同 [withPermission] 的闸）
     *  - 开：保留现有 granted
     *  - 关：granted 全量预填为声明 */
    fun withSandbox(enabled: Boolean, declared: Set<String>): PluginGrant {
        if (level != PluginAccessLevel.Restricted) return this
        // Switching off prefills all declared permissions, so switching back on starts from the
        // full declared set, not the earlier selection.
        return copy(sandbox = enabled, granted = if (enabled) granted else declared)
    }

    /**
     * 按档位收敛状态：隔离 → 沙盒开、无授权；不隔离 → 沙盒关、授权 = 声明；
     * 受限 → 授权与声明求交。
     */
    fun normalized(declared: Set<String>): PluginGrant = when (level) {
        PluginAccessLevel.Isolated -> copy(sandbox = true, granted = emptySet())
        PluginAccessLevel.Trusted -> copy(sandbox = false, granted = declared)
        PluginAccessLevel.Restricted -> copy(granted = granted.intersect(declared))
    }

    fun toJson(): String = JSONObject().apply {
        put("level", level.wireName)
        // Writes the derived value, so Isolated always saves true and Trusted false.
        put("sandbox", sandboxOn)
        put("granted", JSONArray(granted.sorted()))
    }.toString()

    companion object {
        val DEFAULT = PluginGrant()

        /**
         * 从存储行回读：
         *   - 顶层就烂 / level 字段读不出 → 走默认（= 隔离）
         *   - granted 数组里认不出的项 → 单条丢弃，其余有效项保留
         *   - sandbox 字段缺失 → 不隔离默认关，其余档位默认开
         */
        fun fromJson(raw: String?): PluginGrant {
            if (raw.isNullOrBlank()) return DEFAULT
            val root = runCatching { JSONObject(raw) }.getOrNull() ?: return DEFAULT
            // A missing or unknown level also falls back to Isolated, discarding any granted list.
            val level = PluginAccessLevel.fromWire(root.optString("level")) ?: return DEFAULT
            val grantedSet = runCatching {
                val arr = root.optJSONArray("granted") ?: return@runCatching emptySet()
                buildSet {
                    for (i in 0 until arr.length()) {
                        // Unknown entries are dropped one by one; known ones are re-read through
                        // wireName so that only canonical names are stored.
                        PluginPermission.fromWire(arr.optString(i))?.let { add(it.wireName) }
                    }
                }
            }.getOrDefault(emptySet())
            // A missing flag defaults to off only for Trusted.
            val sandbox = root.optBoolean("sandbox", level != PluginAccessLevel.Trusted)
            return PluginGrant(level = level, sandbox = sandbox, granted = grantedSet).let {
                when (level) {
                    PluginAccessLevel.Isolated -> it.copy(sandbox = true, granted = emptySet())
                    // Trusted keeps the stored grants, and Restricted grants are not intersected
                    // here; trimming to the declared set needs normalized, which takes that set.
                    PluginAccessLevel.Trusted -> it.copy(sandbox = false)
                    PluginAccessLevel.Restricted -> it
                }
            }
        }
    }
}
