/*
 * Chooses a default subscription plan id from a JSON plan array in a single pass, preferring a
 * connectable plan whose name or title marks it as free.
 */
package cn.mimetra.clashclient.core

import org.json.JSONArray

/**
 * 订阅站套餐选择：集中处理「默认选哪个套餐」决策。
 */
object PlanPicker {

    /**
     * 默认套餐优先级（只看 `id` 非空的条目）：
     * 1. 第一条 `canConnect=true` 且名称含「免费」/「free」（大小写不敏感）；
     * 2. 否则第一条 `canConnect=true`；
     * 3. `plans` 为 null、为空或全部 `canConnect=false` → null。
     */
    fun defaultPlanId(plans: JSONArray?): String? {
        if (plans == null) return null
        var firstConnect: String? = null
        for (i in 0 until plans.length()) {
            val p = plans.optJSONObject(i) ?: continue
            if (!p.optBoolean("canConnect", false)) continue
            val id = p.optString("id")
            if (id.isEmpty()) continue
            // Keeps the first connectable id as a fallback while the scan goes on looking for a
            // free plan.
            if (firstConnect == null) firstConnect = id
            if (isFree(p.optString("planName"), p.optString("title"))) return id
        }
        return firstConnect
    }

    private val FREE_KEYWORDS = listOf("免费", "free")
    fun isFree(planName: String?, title: String?): Boolean {
        // The space stops a keyword from spanning both fields: planName fr and title ee give fr
        // ee, which does not match free.
        val hay = ((planName ?: "") + " " + (title ?: "")).lowercase()
        return FREE_KEYWORDS.any { hay.contains(it) }
    }
}
