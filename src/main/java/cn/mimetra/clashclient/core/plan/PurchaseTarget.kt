package cn.mimetra.clashclient.core.plan

import java.util.Locale

object PurchaseTarget {
    /**
     * Returns the trimmed URL only for an http or https scheme (any case) with a non-blank,
     * whitespace-free remainder. Otherwise returns null.
     */
    fun url(raw: String?): String? {
        val purchaseUrl = raw?.trim().orEmpty()
        if (purchaseUrl.isEmpty()) return null
        val scheme = purchaseUrl.lowercase(Locale.ROOT)
        if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) return null
        val authority = purchaseUrl.substringAfter("://", "")
        if (authority.isBlank() || authority.any(Char::isWhitespace)) return null
        return purchaseUrl
    }
}
