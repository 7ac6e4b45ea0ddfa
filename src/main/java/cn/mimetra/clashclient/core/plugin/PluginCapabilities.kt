/*
 * Defines the plugin capability vocabulary: canonical keys, the set a manifest recognizes, and the
 * subset the host implements. Raw manifest words go through normalize, which folds case,
 * separators and aliases onto a canonical key via the alias table. label and description then turn
 * a canonical key into Chinese UI text.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 插件声明的能力（capabilities）常量。
 *
 * 主键不带分隔符（`nodesource`、`notification` 等）；这里也接受几个别名（如 `notify` 视作
 * `notification`）。
 */
object PluginCapabilities {

    /**
     * Canonical keys are lowercase and contain no '-' or '_', which is the form normalize produces
     * before its lookup.
     */
    const val NODE_SOURCE = "nodesource"
    const val NODE_SELECTOR = "nodeselector"
    const val SPEED_TESTER = "speedtester"
    const val CONFIG_TRANSFORMER = "configtransformer"
    const val RULE_PROVIDER = "ruleprovider"
    const val NOTIFICATION = "notification"
    const val SUBSCRIPTION_SOURCE = "subscriptionsource"

    /** 功能入口：插件在清单里写一组 actions，宿主把它们渲染成按钮。 */
    const val ACTIONS = "actions"

    /** 声明会响应宿主事件的 hook。 */
    const val HOOKS = "hooks"

    /** 声明计划任务。 */
    const val TASKS = "tasks"

    /** 清单读得懂的全部能力主键。 */
    val KNOWN: Set<String> = setOf(
        NODE_SOURCE, NODE_SELECTOR, SPEED_TESTER, CONFIG_TRANSFORMER,
        RULE_PROVIDER, NOTIFICATION, SUBSCRIPTION_SOURCE, ACTIONS, HOOKS, TASKS,
    )

    /**
     * **宿主当前真正执行得了**的能力。[KNOWN] 是清单读得懂的词表，这里是其中已实现的部分。
     */
    val IMPLEMENTED: Set<String> = setOf(
        HOOKS, ACTIONS, TASKS, NOTIFICATION, NODE_SOURCE,
        NODE_SELECTOR, SPEED_TESTER, CONFIG_TRANSFORMER, RULE_PROVIDER,
    )

    /**
     * Each canonical key also maps to itself, so normalize needs only one lookup; every key here
     * has to be lowercase without '-' or '_', because those are stripped from the input first.
     */
    private val ALIASES: Map<String, String> = mapOf(
        NODE_SOURCE to NODE_SOURCE, "noderoute" to NODE_SOURCE,
        NODE_SELECTOR to NODE_SELECTOR, "selector" to NODE_SELECTOR,
        SPEED_TESTER to SPEED_TESTER, "speedtest" to SPEED_TESTER,
        CONFIG_TRANSFORMER to CONFIG_TRANSFORMER, "transformer" to CONFIG_TRANSFORMER,
        RULE_PROVIDER to RULE_PROVIDER, "rules" to RULE_PROVIDER,
        NOTIFICATION to NOTIFICATION, "notify" to NOTIFICATION,
        SUBSCRIPTION_SOURCE to SUBSCRIPTION_SOURCE, "subsource" to SUBSCRIPTION_SOURCE,
        ACTIONS to ACTIONS, "action" to ACTIONS,
        HOOKS to HOOKS, "hook" to HOOKS,
        TASKS to TASKS, "task" to TASKS,
    )

    /** 把一个能力关键词归一为主键；不认识的返回 null。 */
    fun normalize(raw: String): String? {
        // Example: " Node_Source " becomes "nodesource", and "SPEED-TEST" becomes "speedtest",
        // which the alias table resolves to SPEED_TESTER.
        val key = raw.trim().lowercase().replace("-", "").replace("_", "")
        val canonical = ALIASES[key] ?: return null
        // Every alias target is currently in KNOWN, so this filter only rejects a result if the
        // table gains a target missing from KNOWN.
        return canonical.takeIf { it in KNOWN }
    }

    /** 主键对应的中文名（界面呈现用）；未知的原样返回。 */
    fun label(capability: String): String = when (capability) {
        // Unknown input, including an alias such as "notify" that was not normalized, comes back
        // unchanged rather than translated.
        NODE_SOURCE -> "节点来源"
        NODE_SELECTOR -> "选节点"
        SPEED_TESTER -> "测速"
        CONFIG_TRANSFORMER -> "配置改写"
        RULE_PROVIDER -> "规则"
        NOTIFICATION -> "通知"
        SUBSCRIPTION_SOURCE -> "订阅"
        ACTIONS -> "功能"
        HOOKS -> "钩子"
        TASKS -> "定时任务"
        else -> capability
    }

    /** 主键对应的说明（界面呈现用）；未知返回空串。 */
    fun description(capability: String): String = when (capability) {
        // Unlike label, an unrecognized key yields an empty string here instead of echoing the
        // input.
        NODE_SOURCE -> "由插件提供节点列表，替代服务端下发的节点"
        NODE_SELECTOR -> "由插件决定选哪个节点（例如按延迟自动选）"
        SPEED_TESTER -> "由插件负责测速，替代内建测速逻辑"
        CONFIG_TRANSFORMER -> "连接前改写配置（加规则、改 DNS 等）"
        RULE_PROVIDER -> "由插件提供分流规则"
        NOTIFICATION -> "在连接成功/失败等时刻发通知"
        SUBSCRIPTION_SOURCE -> "由插件提供订阅地址"
        HOOKS -> "在连接前、连接后、断开时被调用"
        TASKS -> "在后台按计划执行任务"
        ACTIONS -> "在界面上加自定义功能按钮"
        else -> ""
    }

    /** 单次能力调用的超时（毫秒）。 */
    const val TIMEOUT_MS: Long = 5_000L
}
