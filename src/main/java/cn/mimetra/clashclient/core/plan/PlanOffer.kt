/*
 * Reads the "plans" array of a JSON response into offers sorted by sortOrder, then id, and renders
 * each offer as one summary line through PlanText. Fields that are absent read as 0 or empty
 * through the opt getters.
 */
package cn.mimetra.clashclient.core.plan

import org.json.JSONObject

/** 套餐目录中的一个可购买套餐。 */
data class PlanOffer(
    val id: Long,
    val name: String,
    val title: String,
    val durationDays: Int,
    val deviceLimit: Int,
    val trafficLimitBytes: Long,
    val priceCents: Long,
    val sortOrder: Int,
    val purchaseUrl: String = "",
) {
    /**
     * Zero or negative fields render as PlanText's unlimited or ask-for-price wording.
     */
    fun summary(): String =
        listOf(
            PlanText.price(priceCents),
            PlanText.duration(durationDays),
            PlanText.traffic(trafficLimitBytes),
            PlanText.devices(deviceLimit),
        ).joinToString(" · ")

    companion object {
        fun parse(data: JSONObject?): List<PlanOffer> {
            // A null object or a missing "plans" array yields an empty list.
            val plans = data?.optJSONArray("plans") ?: return emptyList()
            // Slots that aren't objects come back null and are dropped; offers with equal
            // sortOrder fall back to ascending id.
            return List(plans.length()) { index -> plans.optJSONObject(index) }
                .filterNotNull()
                .map { item -> fromJson(item) }
                .sortedWith(compareBy<PlanOffer> { plan -> plan.sortOrder }.thenBy { plan -> plan.id })
        }

        // A blank title falls back to name, and the placeholder is used only when the name key is
        // absent.
        private fun fromJson(item: JSONObject): PlanOffer =
            PlanOffer(
                id = item.optLong("id"),
                name = item.optString("name"),
                title = item.optString("title").ifBlank { item.optString("name", "未命名套餐") },
                durationDays = item.optInt("durationDays"),
                deviceLimit = item.optInt("deviceLimit"),
                trafficLimitBytes = item.optLong("trafficLimitBytes"),
                priceCents = item.optLong("priceCents"),
                sortOrder = item.optInt("sortOrder"),
                purchaseUrl = item.optString("purchaseUrl"),
            )
    }
}
