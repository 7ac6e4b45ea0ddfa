/*
 * Checks a plugin's capability list together with its declared actions and returns the first
 * broken rule as a user-facing message, or null when all pass; checks run in order and stop at the
 * first failure.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 插件「功能入口」声明的校验：重复 id、空标题、标题超长等规则集中在这里。
 */
object PluginActions {

    /** 动作标签上能放的最长标题。 */
    const val MAX_TITLE_LENGTH = 40
    const val MAX_DESCRIPTION_LENGTH = 200
    const val MAX_ID_LENGTH = 64
    const val MAX_ACTIONS = 32

    /** 点了动作之后的超时。 */
    const val TIMEOUT_MS = 30_000L

    private val ID_CHARS = Regex("^[A-Za-z0-9._-]+$")

    /**
     * 校验声明，返回第一条不合格的原因（中文、直接给用户看），合格返回 null。
     */
    fun validate(capabilities: List<String>, actions: List<PluginAction>): String? {
        // Exact string match against the canonical key, so an unnormalized alias such as "action"
        // does not count as claiming the capability.
        val claimed = capabilities.contains(PluginCapabilities.ACTIONS)
        // An empty action list passes only when the capability is not claimed; takeIf turns the
        // message into null otherwise.
        if (actions.isEmpty()) {
            return "声明了 actions 能力，但清单里没有 actions 数组".takeIf { claimed }
        }
        if (!claimed) return "清单里有 actions，但 capabilities 里没写 actions"
        if (actions.size > MAX_ACTIONS) return "一个插件最多声明 $MAX_ACTIONS 个功能入口"

        val ids = HashSet<String>()
        for (action in actions) {
            val id = action.id
            if (id.isEmpty()) return "actions 里有一项缺少 id"
            if (id.length > MAX_ID_LENGTH) return "功能 id 太长：$id"
            if (!ID_CHARS.matches(id)) return "功能 id 只允许字母、数字、点、短横线、下划线：$id"
            // HashSet.add returns false for an id already seen, so the second occurrence of a
            // duplicate is the one reported.
            if (!ids.add(id)) return "功能 id 重复：$id"
            if (action.title.isEmpty()) return "功能 $id 缺少 title"
            if (action.title.length > MAX_TITLE_LENGTH) return "功能 $id 的 title 超过 $MAX_TITLE_LENGTH 字"
            if (action.description.length > MAX_DESCRIPTION_LENGTH) {
                return "功能 $id 的 description 超过 $MAX_DESCRIPTION_LENGTH 字"
            }
        }
        return null
    }
}
