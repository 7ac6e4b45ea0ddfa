package cn.mimetra.clashclient.core

/**
 * APP 版本号比较 / 更新判定纯逻辑（与 Android 框架解耦，便于单测）。
 *
 *  - [parse]  把 "1.0.3" 解析成 Triple(1,0,3)；非法段（"1.0"、"abc"、"v1.x.y"）按 0 处理
 *  - [compare] 按 major→minor→patch 逐段比较：>0 表示 a 比 b 新
 *  - [evaluate] 综合 min_version（强制）/ latest_version（建议）决定 mustUpdate / updateAvailable
 */
object VersionCheck {

    /** 一次更新判定的结果。 */
    data class Decision(
        /** 是否有可用新版本（current < latest 或 current < min_version） */
        val updateAvailable: Boolean,
        /** 是否强制升级（current < min_version 或 force_update=true 且有新版本） */
        val mustUpdate: Boolean,
        val latestVersion: String,
        val downloadUrl: String,
        val notes: String,
    )

    /** "1.0.3" → (1, 0, 3)；任一段非数字都按 0 兜底。 */
    fun parse(version: String?): Triple<Int, Int, Int> {
        if (version.isNullOrBlank()) return Triple(0, 0, 0)
        val cleaned = version.trim().trimStart('v', 'V')
        // 去掉 -beta / +build 等后缀，只取前面的 major.minor.patch
        val main = cleaned.takeWhile { it != '-' && it != '+' }
        val parts = main.split('.')
        val nums = IntArray(3)
        for (i in 0 until minOf(3, parts.size)) {
            nums[i] = parts[i].trim().toIntOrNull() ?: 0
        }
        return Triple(nums[0], nums[1], nums[2])
    }

    /** 按 major → minor → patch 比较。a > b → 正、a == b → 0、a < b → 负。 */
    fun compare(a: String?, b: String?): Int {
        val (am, an, ap) = parse(a)
        val (bm, bn, bp) = parse(b)
        if (am != bm) return am.compareTo(bm)
        if (an != bn) return an.compareTo(bn)
        return ap.compareTo(bp)
    }

    /** a 比 b 新？等于或更旧都返回 false。 */
    fun isNewer(a: String?, b: String?): Boolean = compare(a, b) > 0

    /**
     * 综合判定一次版本更新。规则：
     *  - updateAvailable：current < latest_version 或 current < min_version
     *  - mustUpdate：   current < min_version（结构性强制）
     *                或 force_update=true && current < latest_version
     *  - latest/min 任一为 0 / 空 视为“无信息”，跳过对应分支
     */
    fun evaluate(
        currentVersion: String?,
        latestVersion: String?,
        minVersion: String?,
        forceUpdate: Boolean,
        downloadUrl: String?,
        notes: String?,
    ): Decision {
        val latest = latestVersion.orEmpty().trim()
        val min = minVersion.orEmpty().trim()
        val hasLatest = latest.isNotEmpty() && latest != "0"
        val hasMin = min.isNotEmpty() && min != "0"

        val belowMin = hasMin && compare(currentVersion, min) < 0
        val belowLatest = hasLatest && compare(currentVersion, latest) < 0
        return Decision(
            updateAvailable = belowLatest || belowMin,
            mustUpdate = belowMin || (forceUpdate && belowLatest),
            latestVersion = latest,
            downloadUrl = downloadUrl.orEmpty().trim(),
            notes = notes.orEmpty().trim(),
        )
    }
}
