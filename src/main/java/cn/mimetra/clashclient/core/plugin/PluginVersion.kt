/*
 * Compares dot-separated version strings segment by segment as numbers, and satisfiesHost uses
 * that comparison to check the host against a plugin's minimum.
 */
package cn.mimetra.clashclient.core.plugin

/** 插件与宿主的版本号比较。 */
object PluginVersion {

    /** 按点分数字段比较，非数字后缀被截掉：1.2.0-beta < 1.2.1 < 2 */
    fun compare(a: String, b: String): Int {
        val pa = segments(a)
        val pb = segments(b)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // A missing segment counts as 0, so 1.2 and 1.2.0 compare equal.
            val xa = pa.getOrElse(i) { 0 }
            val xb = pb.getOrElse(i) { 0 }
            if (xa != xb) return if (xa < xb) -1 else 1
        }
        return 0
    }

    /**
     * [host] 是否达到最低版本 [min]：min 为空 = 不限制；host 为空 = 视为满足。
     */
    fun satisfiesHost(min: String, host: String): Boolean {
        if (min.isBlank()) return true
        if (host.isBlank()) return true
        return compare(host, min) >= 0
    }

    /**
     * Everything after the first '-' or '+' is dropped, so 1.2.0-beta yields [1, 2, 0].
     */
    private fun segments(raw: String): List<Int> =
        raw.trim()
            .substringBefore('-').substringBefore('+')
            .split('.')
            .mapNotNull { chunk ->
                // 截掉非数字后缀；整段解不出（如空段）则丢弃，不按 0 计
                chunk.takeWhile(Char::isDigit).toIntOrNull()
            }
}
