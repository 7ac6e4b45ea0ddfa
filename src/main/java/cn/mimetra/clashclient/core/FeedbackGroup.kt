/*
 * Chooses the feedback group named in error prompts: a value from meta JSON, else a cached value,
 * else the built-in fallback.
 */
package cn.mimetra.clashclient.core

import org.json.JSONObject

object FeedbackGroup {
    const val SETTING_KEY = "feedback_group"
    const val BUILT_IN_FALLBACK = "123456789"
    private const val MAX_LENGTH = 64

    fun fromMeta(meta: JSONObject?): String {
        if (meta == null) return ""
        val contact = meta.optJSONObject("contact")
        // The keys are checked in this order. Absent keys give empty strings, which isUsable
        // rejects, so the first trimmed value with no inner spaces and at most 64 characters wins.
        val candidates = arrayOf(
            meta.optString("feedbackGroup"),
            contact?.optString("feedbackGroup").orEmpty(),
            meta.optString("qqGroup"),
            contact?.optString("qqGroup").orEmpty()
        )
        return candidates.firstOrNull { isUsable(it) }?.trim().orEmpty()
    }

    fun resolve(live: String, cached: String): String = when {
        isUsable(live) -> live.trim()
        isUsable(cached) -> cached.trim()
        else -> BUILT_IN_FALLBACK
    }

    fun isUsable(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.isNotEmpty() && trimmed.length <= MAX_LENGTH && trimmed.none { it.isWhitespace() }
    }

    fun prompt(group: String): String = "发现错误，请添加反馈群【$group】进行反馈"
}
