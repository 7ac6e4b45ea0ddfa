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
        val lowercased = purchaseUrl.lowercase(Locale.ROOT)
        if (!lowercased.startsWith("http://") && !lowercased.startsWith("https://")) return null
        val remainder = purchaseUrl.substringAfter("://", "")
        if (remainder.isBlank() || remainder.any(Char::isWhitespace)) return null
        return purchaseUrl
    }
}
