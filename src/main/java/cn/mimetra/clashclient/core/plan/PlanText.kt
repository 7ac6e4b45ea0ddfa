/*
 * Formats plan fields as display text, where zero or negative input means unlimited, or ask
 * customer service for price.
 */
package cn.mimetra.clashclient.core.plan

import java.util.Locale

/** 套餐价格、时长、流量与设备数的展示文本。 */
object PlanText {
    fun price(cents: Long): String =
        when {
            cents <= 0L -> "联系客服询价"
            // Whole-yuan amounts drop the decimals, so 1500 cents gives ¥15 while 1250 gives
            // ¥12.50.
            cents % 100L == 0L -> "¥${cents / 100L}"
            else -> String.format(Locale.US, "¥%.2f", cents / 100.0)
        }

    fun traffic(bytes: Long): String {
        if (bytes <= 0L) return "流量不限"
        // 以 1/100 GB 为单位向上取整：(bytes * 100 + GiB - 1) / GiB。
        val hundredths = (bytes * 100L + BYTES_PER_GIBIBYTE - 1L) / BYTES_PER_GIBIBYTE
        // Trailing zeros and a bare dot are stripped, so 1.50 shows as 1.5 GB and 2.00 as 2 GB.
        return String.format(Locale.US, "%.2f", hundredths / 100.0).trimEnd('0').trimEnd('.') + " GB"
    }

    fun duration(days: Int): String = if (days <= 0) "时长不限" else "$days 天"

    fun devices(count: Int): String = if (count <= 0) "设备不限" else "$count 台设备"

    private val BYTES_PER_GIBIBYTE: Long = 1024L * 1024L * 1024L
}
