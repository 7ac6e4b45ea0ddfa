package cn.mimetra.clashclient.core.plugin.bridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * Translates one Clash `rules[]` entry ("TYPE,VALUE,TARGET[,...]") into a sing-box
 * route-rule object. Pure. Unknown/unsupported rule types return null (caller
 * skips them) rather than emitting an invalid rule.
 */
internal object ClashRule {

    private const val MAX_LINE = 512

    /** Outbound tags used for the proxy, direct and block policies. */
    data class Policy(val proxy: String, val direct: String, val block: String)

    fun toSingBox(rawLine: String, policy: Policy): JSONObject? {
        val line = rawLine.trim()
        /**
         * Blank lines, comments and lines over MAX_LINE characters produce no rule.
         */
        if (line.isEmpty() || line.length > MAX_LINE || line.startsWith("#") || line.startsWith("//")) return null
        /**
         * Fields after the third, such as no-resolve, are ignored.
         */
        val parts = line.split(',').map { it.trim() }
        if (parts.size < 2) return null

        val type = parts[0].uppercase()
        val value = parts[1]
        if (value.isEmpty()) return null
        val target = parts.getOrNull(2).orEmpty()

        /**
         * A missing target sends traffic to the proxy policy. Targets are matched
         * case-insensitively, but unknown ones pass through with their original case.
         */
        val outbound = when (target.uppercase()) {
            "DIRECT" -> policy.direct
            "REJECT", "REJECT-DROP" -> policy.block
            "PROXY", "SELECT", "" -> policy.proxy
            else -> target // other targets pass through unchanged
        }

        val rule = JSONObject().put("outbound", outbound)
        when (type) {
            "DOMAIN" -> rule.put("domain", one(value))
            "DOMAIN-SUFFIX" -> rule.put("domain_suffix", one(value))
            "DOMAIN-KEYWORD" -> rule.put("domain_keyword", one(value))
            "DOMAIN-REGEX" -> rule.put("domain_regex", one(value))
            "IP-CIDR", "IP-CIDR6" -> rule.put("ip_cidr", one(withPrefix(value)))
            "SRC-IP-CIDR" -> rule.put("source_ip_cidr", one(withPrefix(value)))
            "GEOIP" -> rule.put("geoip", one(value))
            "GEOSITE" -> rule.put("geosite", one(value))
            else -> return null // MATCH, FINAL, PROCESS-NAME and unknown types are skipped
        }
        return rule
    }

    /**
     * Lines that map to null are dropped. The rest keep their input order.
     */
    fun toSingBox(lines: List<String>, policy: Policy): List<JSONObject> =
        lines.mapNotNull { toSingBox(it, policy) }

    private fun one(value: String) = JSONArray().put(value)

    /** sing-box requires CIDR with a prefix; Clash allows bare IPs (= /32 or /128). */
    private fun withPrefix(value: String): String {
        if ('/' in value) return value
        val suffix = if (':' in value) "/128" else "/32"
        return value + suffix
    }
}
