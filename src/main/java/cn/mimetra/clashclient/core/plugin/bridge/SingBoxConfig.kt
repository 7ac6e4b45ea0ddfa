/*
 * Edits sing-box JSON configuration text by parsing it into an org.json tree, changing that tree
 * in place and serializing it again; the public methods return null when the text does not parse
 * or there is nothing to add. addOutbounds and addRules return patch objects holding the new text
 * and what was added, while outboundTags only reads and falls back to literal names. mask and
 * unmask work as a pair: unmask needs the table that mask returned, so the table must be kept
 * together with the masked text. No state is kept between calls.
 */
package cn.mimetra.clashclient.core.plugin.bridge

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * sing-box 原生 JSON 配置处理：
 *
 * 1. [outboundTags]：从配置的真实 outbounds 派生 proxy/direct/block 出站名。
 * 2. [addOutbounds]：把节点 outbound JSON 注入配置的 `outbounds` 头部，并前置到 proxy 选择器的成员中。
 * 3. [addRules]：把规则注入 `route.rules` 前部。
 * 4. [mask]/[unmask]：把节点凭据字段替换成占位符，并在回包中还原。
 */
object SingBoxConfig {

    /**
     * table maps each placeholder to its original value. Placeholders are derived from a hash of
     * the value, so equal values in different nodes share one entry.
     */
    data class Masked(val content: String, val table: Map<String, String>)

    /** 把配置里的节点凭据字段替换成 0x 占位符，收集还原表；无法解析返回 null。 */
    fun mask(configJson: String): Masked? {
        val root = runCatching { JSONObject(configJson) }.getOrNull() ?: return null
        val table = linkedMapOf<String, String>()
        walk(root)
        maskNode(root, table)
        return Masked(root.toString(), table)
    }

    /**
     * 把文本里的占位符还原成原凭据：
     * 1. 文本不含任一占位符 → null；
     * 2. 还原后仍含任何 `0x[0-9a-f]{12}` 串 → null。
     * 仅在每个占位符都被替换后才输出。
     */
    fun unmask(text: String, table: Map<String, String>): String? {
        // An empty table passes this check, so the text comes back unchanged unless it already
        // contains a string shaped like a placeholder.
        if (table.keys.any { it !in text }) return null
        var result = text
        for ((placeholder, original) in table) result = result.replace(placeholder, original)
        // This also catches placeholder-shaped strings that are not in the table, so the output
        // never mixes masked values with restored ones.
        if (PLACEHOLDER.containsMatchIn(result)) return null
        return result
    }

    /**
     * 从配置的真实 [outbounds] 派生策略组：proxy=首个 selector/urltest，direct/block=首个含名同类型。
     * 解析不出任何候选时对应位取默认字面量。
     */
    internal fun outboundTags(configJson: String): ClashRule.Policy {
        val fallback = ClashRule.Policy("proxy", "direct", "block")
        val root = runCatching { JSONObject(configJson) }.getOrNull() ?: return fallback
        val outbounds = root.optJSONArray("outbounds") ?: return fallback
        var proxy = ""
        var direct = ""
        var block = ""
        // Only the first tagged outbound of each kind is used. For example, [selector A, urltest
        // B, direct D] gives proxy=A, direct=D and block=block.
        for (i in 0 until outbounds.length()) {
            val obj = outbounds.optJSONObject(i) ?: continue
            val tag = obj.optString("tag")
            if (tag.isEmpty()) continue
            when (obj.optString("type")) {
                "selector", "urltest" -> if (proxy.isEmpty()) proxy = tag
                "direct" -> if (direct.isEmpty()) direct = tag
                "block" -> if (block.isEmpty()) block = tag
            }
        }
        return ClashRule.Policy(
            proxy = proxy.ifEmpty { fallback.proxy },
            direct = direct.ifEmpty { fallback.direct },
            block = block.ifEmpty { fallback.block },
        )
    }

    /**
     * 注入节点 outbound：新 outbound 插到列表**头部**；若配置有 selector/urltest 型出站，
     * 同时把新 tag **前置**其 outbounds；否则把首个新 tag 设为 route.final。
     * 配置无法解析/无可用节点返回 null。
     */
    fun addOutbounds(configJson: String, outbounds: List<JSONObject>): NodesPatch? {
        if (outbounds.isEmpty()) return null
        val root = runCatching { JSONObject(configJson) }.getOrNull() ?: return null
        // A missing outbounds array is treated as empty, so the result then holds only the new
        // nodes.
        val arr = root.optJSONArray("outbounds") ?: JSONArray()

        // 去重：名称已存在的跳过
        val existingTags = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.optString("tag")?.takeIf { it.isNotEmpty() }?.let { existingTags.add(it) }
        }
        val addedTags = mutableListOf<String>()
        for (obj in outbounds) {
            val tag = obj.optString("tag")
            // Tags already in the config and tags repeated within the input are both dropped. For
            // example, input tags [a, a, b] against config [b] give addedTags [a].
            if (tag.isEmpty() || tag in existingTags) continue
            existingTags.add(tag)
            addedTags.add(tag)
        }
        if (addedTags.isEmpty()) return null

        // 新 outbound 置于列表头，再接用户原列表中的对象项
        val merged = JSONArray()
        // Each added tag is put once: the first node that carries it, as the dedup above chose.
        val toPut = addedTags.toMutableSet()
        // remove returns true only on the first hit, so each tag is put exactly once.
        for (obj in outbounds) if (toPut.remove(obj.optString("tag"))) merged.put(obj)
        // Entries in the original array that are not objects are not copied over.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { merged.put(it) }
        root.put("outbounds", merged)

        // 把新 tag 前置到 selector（优先）或 urltest 的成员中
        val selector = findProxySelector(root)
        if (selector != null) {
            // Original members that are empty or repeat a new tag are dropped. For example,
            // members [x, a] with added [a] become [a, x].
            val members = selector.optJSONArray("outbounds") ?: JSONArray()
            val next = JSONArray()
            for (tag in addedTags) next.put(tag)
            for (i in 0 until members.length()) {
                val t = members.optString(i)
                if (t.isNotEmpty() && t !in addedTags) next.put(t)
            }
            selector.put("outbounds", next)
        }
        // 无选择器时把首个新节点设为默认出站
        if (selector == null) {
            // If the config has no route object, route.final is not set.
            root.optJSONObject("route")?.put("final", addedTags.first())
        }
        return NodesPatch(root.toString(), addedTags)
    }

    data class NodesPatch(val content: String, val addedTags: List<String>)

    /**
     * 把 [rules] 前插到 `route.rules` 头部；`route` 缺失时补建。解析不出主体返回 null。
     */
    fun addRules(configJson: String, rules: List<JSONObject>): RulesPatch? {
        if (rules.isEmpty()) return null
        val root = runCatching { JSONObject(configJson) }.getOrNull() ?: return null
        /**
         * The new route object is attached to root before it is filled, so the later put on it
         * appears in the serialized output.
         */
        val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
        // 规则判定首匹配优先：新规则放在用户原规则之前
        val existing = route.optJSONArray("rules") ?: JSONArray()
        val merged = JSONArray()
        for (rule in rules) merged.put(rule)
        /**
         * Existing entries that are not objects are dropped from the merged rules.
         */
        for (i in 0 until existing.length()) existing.optJSONObject(i)?.let { merged.put(it) }
        route.put("rules", merged)
        /**
         * added is the input count; the new rules are not deduplicated against the existing ones.
         */
        return RulesPatch(root.toString(), rules.size)
    }

    data class RulesPatch(val content: String, val added: Int)

    /** selector(优先)或 urltest 型 outbound；都没有返回 null。 */
    private fun findProxySelector(root: JSONObject): JSONObject? {
        val outbounds = root.optJSONArray("outbounds") ?: return null
        var urltest: JSONObject? = null
        for (i in 0 until outbounds.length()) {
            val obj = outbounds.optJSONObject(i) ?: continue
            // A selector anywhere in the list beats an earlier urltest; if there is no selector,
            // the first urltest is returned.
            when (obj.optString("type")) {
                "selector" -> return obj
                "urltest" -> if (urltest == null) urltest = obj
            }
        }
        return urltest
    }

    // 视为凭据、需替换为占位符的键名（按小写比较）
    private val SENSITIVE = setOf(
        "server", "password", "uuid", "username",
        "auth_str", "auth", "private_key", "public_key", "pre_shared_key", "psk",
        "obfs_password", "servername", "server_name",
    )
    /**
     * Only lowercase hex is matched, which is what placeholderFor produces.
     */
    private val PLACEHOLDER = Regex("0x[0-9a-f]{12}")

    /**
     * Replaces non-empty strings under sensitive keys, compared in lowercase, and descends into
     * nested objects and arrays. Strings under other keys are left unchanged.
     */
    private fun maskNode(node: Any?, table: MutableMap<String, String>) {
        when (node) {
            is JSONObject -> for (k in node.keys().asSequence().toList()) {
                when (val v = node.opt(k)) {
                    is String -> if (k.lowercase() in SENSITIVE && v.isNotEmpty()) {
                        val placeholder = placeholderFor(v)
                        table[placeholder] = v
                        node.put(k, placeholder)
                    } else {
                        maskNode(v, table)
                    }
                    else -> maskNode(v, table)
                }
            }
            is JSONArray -> for (i in 0 until node.length()) maskNode(node.opt(i), table)
            else -> {}
        }
    }

    /** 取值的 SHA-256 前 6 字节，生成 `0x` + 12 位十六进制占位符。 */
    private fun placeholderFor(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each byte is formatted as two lowercase hex digits, so the six bytes give exactly the 12
        // digits that PLACEHOLDER expects.
        return "0x" + digest.take(6).joinToString("") { "%02x".format(it) }
    }

    private fun walk(node: Any?) {
        when (node) {
            is JSONObject -> for (k in node.keys().asSequence().toList()) walk(node.opt(k))
            is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i))
            else -> {}
        }
    }
}
