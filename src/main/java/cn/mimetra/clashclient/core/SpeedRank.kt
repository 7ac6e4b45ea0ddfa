/*
 * Parses the speedRank block of a meta JSON object into an immutable SpeedRank. fromMeta returns
 * the default instance, with available set to false, when the block is missing, not marked
 * available, too old, or has no non-blank node names.
 */
package cn.mimetra.clashclient.core

import org.json.JSONObject

/**
 * 节点测速排行：从 meta 的 speedRank 解析，只采用「24小时内」且 available 的排行。
 * 数据结构：{"speedRank":{"available":true,"slot":槽位ID,"testedAt":秒级时间戳,
 *   "nodes":["节点名",...],"nodesMbps":{"节点名":Mbps,...},"ceilingMbps":聚合配额}, ...}。
 */
data class SpeedRank(
    val available: Boolean = false,
    /** 测速槽位ID */
    val slot: String = "",
    /** 测速时间（unix 秒） */
    val testedAt: Long = 0L,
    /** 排行里的节点名（保持原顺序，去掉空名） */
    val nodes: List<String> = emptyList(),
    val speeds: Map<String, Int> = emptyMap(),
    /** 槽位聚合配额（Mbps）；没有速度数据时为 0 */
    val ceilingMbps: Int = 0,
) {
    companion object {
        /** 超过 24 小时的排行一律不采信，省得测速停了继续显示旧名次 */
        const val MAX_AGE_HOURS = 24

        fun fromMeta(meta: JSONObject, nowSeconds: Long = System.currentTimeMillis() / 1000): SpeedRank {
            val ranks = meta.optJSONObject("speedRank") ?: return SpeedRank()
            if (!ranks.optBoolean("available", false)) return SpeedRank()
            val testedAt = ranks.optLong("testedAt", 0L)
            // With testedAt 1000 and now 87400, the difference is exactly 86400, so the rank is
            // kept, and one second later it is rejected. A testedAt in the future gives a negative
            // age and passes.
            if (testedAt <= 0 || nowSeconds - testedAt > MAX_AGE_HOURS * 3600L) return SpeedRank()
            val nodesArr = ranks.optJSONArray("nodes") ?: return SpeedRank()

            // 取出去掉空白后非空的节点名
            val nodes = (0 until nodesArr.length())
                .map { nodesArr.optString(it).trim() }
                .filter { it.isNotEmpty() }
            if (nodes.isEmpty()) return SpeedRank()

            // 节点名 → Mbps
            val speeds = mutableMapOf<String, Int>()
            // Speed keys are neither trimmed nor checked against nodes, and a non-numeric value
            // becomes 0.
            ranks.optJSONObject("nodesMbps")?.let { mbpsByNode ->
                val keys = mbpsByNode.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    speeds[k] = mbpsByNode.optInt(k, 0)
                }
            }
            // The ceiling is kept only when it is positive and some speeds exist. For example, a
            // ceiling of 500 with no nodesMbps becomes 0.
            val ceiling = ranks.optInt("ceilingMbps", 0)
            return SpeedRank(
                available = true,
                slot = ranks.optString("slot"),
                testedAt = testedAt,
                nodes = nodes,
                speeds = speeds,
                ceilingMbps = if (ceiling > 0 && speeds.isNotEmpty()) ceiling else 0,
            )
        }
    }
}
