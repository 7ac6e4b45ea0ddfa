package cn.mimetra.clashclient.core.plugin

/**
 * 插件可申请的 **Android 系统权限**。
 *
 * 插件只声明“要什么”（稳定字符串 wireName），宿主按当前 API level 与已授予集合计算状态。
 *
 *  - [Notifications] 通知：Android 13+ 需运行时授权，更低版本视为已授予；
 *  - [Storage] 存储：**仅 Android 10 及以下有效**（`WRITE_EXTERNAL_STORAGE`），在新系统上视为**不可用**。
 */
enum class PluginSystemPermission(
    val wireName: String,
    val label: String,
    val description: String,
    /** 对应的 Android 权限字符串 */
    val androidPermission: String,
    /** 含该 API level；低于会视为“不可用”而非“缺授权”（[grantedBelowMinSdk] 时除外） */
    val minSdk: Int = 0,
    /** 含该 API level；高于（如 Android 11+ 对 WRITE_EXTERNAL_STORAGE）视为“不可用” */
    val maxSdk: Int = Int.MAX_VALUE,
    /** 为 true 时 [statusOn] 在 `sdkInt < minSdk` 返回 [PluginSystemPermissionStatus.Granted]（低版本默认有效，无需申请） */
    val grantedBelowMinSdk: Boolean = false,
) {
    Notifications(
        "notifications",
        "通知",
        "让插件能发通知（Android 13 起需要你手动允许）",
        "android.permission.POST_NOTIFICATIONS",
        minSdk = 33,
        grantedBelowMinSdk = true,
    ),
    Storage(
        "storage",
        "存储（旧系统）",
        "写入公共目录，仅 Android 10 及以下有效",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        maxSdk = 29,
    );

    /** 此权限在当前 API level 下是否**适用**（落在 [minSdk, maxSdk] 区间）；不适用则为“不可用” */
    fun appliesTo(sdkInt: Int = android.os.Build.VERSION.SDK_INT): Boolean =
        sdkInt in minSdk..maxSdk

    /**
     * 该权限在当前 API level 上的状态。
     * - [Unavailable]：该 API level 不适用（minSdk 之前，或已被 maxSdk 上限废止）→ 不可用，不要求授权；**唯一例外**：[grantedBelowMinSdk] 时低于 minSdk 反而 [Granted]（低版本默认可用），与一般"过早 API"不可用语义相反
     * - [Granted]：已授权，可用
     * - [Missing]：应申请但缺授权 → 需用户授予
     */
    fun statusOn(
        sdkInt: Int = android.os.Build.VERSION.SDK_INT,
        granted: Set<String> = emptySet(),
    ): PluginSystemPermissionStatus = when {
        // Must stay ahead of the next branch. For Notifications at sdkInt 30 it returns Granted
        // whatever `granted` holds; swapping the two would make it Unavailable.
        !appliesTo(sdkInt) && grantedBelowMinSdk && sdkInt < minSdk -> PluginSystemPermissionStatus.Granted
        // Storage at sdkInt 30 lands here even when "storage" is in `granted`, because
        // applicability is checked before the granted set.
        !appliesTo(sdkInt) -> PluginSystemPermissionStatus.Unavailable
        // The granted set is keyed by wireName (e.g. "notifications"), not by androidPermission.
        wireName in granted -> PluginSystemPermissionStatus.Granted
        else -> PluginSystemPermissionStatus.Missing
    }

    companion object {
        val ALL: List<PluginSystemPermission> = entries.toList()

        fun fromWire(raw: String?): PluginSystemPermission? {
            if (raw == null) return null
            // Matching ignores case and surrounding spaces, so " Storage " resolves to Storage.
            // Unknown names and null give null.
            val key = raw.trim().lowercase()
            return entries.firstOrNull { it.wireName == key }
        }

        /** 规范化某个 wireName（不识别则返回 null） */
        fun canonicalize(raw: String?): String? = fromWire(raw)?.wireName

        fun parse(names: List<String>?): List<PluginSystemPermission> {
            if (names.isNullOrEmpty()) return emptyList()
            // Unknown names are dropped and repeats are removed in first-seen order:
            // ["storage","Notifications","STORAGE"] gives [Storage, Notifications].
            return names.mapNotNull(::fromWire).toSet().toList()
        }

        /** 把一组声明解析为“可展示的能力状态”列表；含**适用性**——不适用的权限也返回（状态 [PluginSystemPermissionStatus.Unavailable]），UI 展示为“不可用”而非缺授权 */
        fun states(
            declared: List<String>,
            sdkInt: Int = android.os.Build.VERSION.SDK_INT,
            granted: Set<String> = emptySet(),
        ): List<PluginSystemPermissionState> =
            parse(declared).map { PluginSystemPermissionState(it, it.statusOn(sdkInt, granted)) }

        /** 待授权项：在当前 API level 下**适用但尚未授予**的权限；Unavailable 与已授予都不会进入 */
        fun pending(
            declared: List<String>,
            sdkInt: Int = android.os.Build.VERSION.SDK_INT,
            granted: Set<String> = emptySet(),
        ): List<PluginSystemPermission> =
            states(declared, sdkInt, granted)
                .filter { it.status == PluginSystemPermissionStatus.Missing }
                .map { it.permission }
    }
}
