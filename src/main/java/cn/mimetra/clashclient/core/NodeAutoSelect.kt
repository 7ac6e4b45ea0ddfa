/*
 * Picks a proxy node from tested latencies and separately decides whether a connected session
 * should move to a given candidate. pick first tries the rank list, keeping only nodes present in
 * names, and hands it to pickFromRank, which uses lowestDelay inside a bandwidth tier or else
 * firstWorking. Without a usable rank list it scans the first candidates names for the lowest OK
 * delay. shouldSwitch gates any change by a 20 ms margin.
 */
package cn.mimetra.clashclient.core

/**
 * 自动选点（纯逻辑，可单测）。在候选中取延迟最优节点，
 * 并在已连接时带滞回地换点（避免来回抖）。
 *
 * [rank] 非空且与 [names] 有交集时，只在 rank 中（按 rank 顺序）选点；
 * 否则退回在 [names] 前 [candidates] 个中取延迟最低者。
 */
object NodeAutoSelect {

    /** 默认候选数量：前 [CANDIDATE_COUNT] 个节点。 */
    const val CANDIDATE_COUNT = 10

    /**
     * 选出要连接的节点名；无可用节点时返回空串。
     */
    fun pick(
        names: List<String>,
        delays: Map<String, NodeDelay>,
        rank: List<String> = emptyList(),
        candidates: Int = CANDIDATE_COUNT,
        /** 节点 name→带宽 Mbps。空 → 跳过带宽档位筛选。 */
        rankSpeeds: Map<String, Int> = emptyMap(),
        /** 带宽档位阈值 Mbps（0=不启用）。非 0 → 在带宽≥ceilingMbps 者中按延迟优选。 */
        ceilingMbps: Int = 0,
    ): String {
        if (rank.isNotEmpty()) {
            val profileNames = names.toHashSet()
            // Keeps rank order and drops names missing from the profile; if none remain, control
            // falls through to the latency scan.
            val limited = rank.filter { it in profileNames }
            if (limited.isNotEmpty()) return pickFromRank(limited, delays, rankSpeeds, ceilingMbps)
        }
        if (candidates <= 0) return ""
        var best = ""
        var bestMs = Int.MAX_VALUE
        val count = minOf(candidates, names.size)
        for (i in 0 until count) {
            val n = names[i]
            val d = delays[n]
            // Strict < keeps the earlier node on ties; entries that are not OK or have ms 0 never
            // win, so the result stays empty when none qualify.
            if (d != null && d.state == NodeDelay.State.OK && d.ms > 0 && d.ms < bestMs) {
                bestMs = d.ms
                best = n
            }
        }
        return best
    }

    /**
     * rank 候选优选：
     * [ceilingMbps] > 0 且 [rankSpeeds] 非空时，在带宽达标者中取延迟最低者；
     * 档内全无实测时回退档内首名。其余情况取 rank 中第一个可用节点，均不可用则取首名。
     */
    private fun pickFromRank(
        ranked: List<String>,
        delays: Map<String, NodeDelay>,
        rankSpeeds: Map<String, Int>,
        ceilingMbps: Int,
    ): String {
        val bucket = if (ceilingMbps > 0 && rankSpeeds.isNotEmpty()) {
            ranked.filter { (rankSpeeds[it] ?: 0) >= ceilingMbps }
        } else emptyList()
        // For example, with ceiling 100 and speeds a=50, b=200, c=150, the bucket is b,c; if
        // neither has an OK delay, b is returned.
        if (bucket.isNotEmpty()) return lowestDelay(bucket, delays) ?: bucket.first()
        // Always yields a node even when none tested OK, because ranked is non-empty here.
        return firstWorking(ranked, delays) ?: ranked.first()
    }

    /** 候选池中延迟最低者（state==OK 且 ms > 0）；全无则 null。 */
    private fun lowestDelay(pool: List<String>, delays: Map<String, NodeDelay>): String? {
        var best: String? = null
        var bestMs = Int.MAX_VALUE
        for (n in pool) {
            val d = delays[n]
            if (d == null || d.state != NodeDelay.State.OK || d.ms <= 0) continue
            if (d.ms < bestMs) {
                bestMs = d.ms
                best = n
            }
        }
        return best
    }

    /** 候选池中第一个可用节点（state==OK 且 ms > 0）；全无则 null。 */
    private fun firstWorking(pool: List<String>, delays: Map<String, NodeDelay>): String? {
        for (n in pool) {
            val d = delays[n]
            if (d == null || d.state != NodeDelay.State.OK || d.ms <= 0) continue
            return n
        }
        return null
    }

    /** 已连接时是否应切换到 candidate（带滞回）：须比 current 延迟低至少 [MIN_IMPROVEMENT_MS] ms。 */
    fun shouldSwitch(current: String, candidate: String, delays: Map<String, NodeDelay>): Boolean {
        if (candidate.isEmpty() || candidate == current) return false
        if (current.isEmpty()) return true
        val cur = delays[current]
        if (cur == null || cur.state != NodeDelay.State.OK || cur.ms <= 0) return true // 当前未知/失败 → 可切
        // A candidate with no result is never switched to while the current node works.
        val cand = delays[candidate] ?: return false
        // For example, current 300 ms and candidate 285 ms gives 305 > 300, so no switch; a
        // candidate at 280 ms switches.
        return cand.state == NodeDelay.State.OK && cand.ms > 0 && cand.ms + MIN_IMPROVEMENT_MS <= cur.ms
    }

    /** 滞回阈值（ms）：candidate 至少低多少才值得切，避免抖动。 */
    const val MIN_IMPROVEMENT_MS = 20
}
