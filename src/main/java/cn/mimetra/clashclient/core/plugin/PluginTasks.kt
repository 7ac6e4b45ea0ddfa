/*
 * Holds the limits for plugin tasks, checks a manifest's declared tasks against them, and decides
 * when a task is due to run. validate returns the message for the first problem it finds, or null
 * when every check passes.
 */
package cn.mimetra.clashclient.core.plugin

object PluginTasks {
    /** 一个插件最多声明的任务数 */
    const val MAX_TASKS = 8

    /** everySeconds 的下限（秒） */
    const val MIN_EVERY_SECONDS = 30

    /** everySeconds 的上限（秒） */
    const val MAX_EVERY_SECONDS = 86_400 // 1d

    /** 到期检查周期 */
    const val SCAN_INTERVAL_MS = 15_000L

    /** 任务 id 的最大长度 */
    private const val MAX_ID_LENGTH = 64

    /** 距上次运行是否已满间隔（间隔至少按 MIN_EVERY_SECONDS 计）；从未运行过（lastRun ≤ 0）视为未到期 */
    fun isDue(lastRun: Long, now: Long, everySeconds: Int): Boolean {
        if (lastRun <= 0L) return false
        // Intervals below the minimum are raised to 30 seconds: with everySeconds 10 and lastRun
        // 1000 ms, the task becomes due once now reaches 31000.
        return now - lastRun >= everySeconds.coerceAtLeast(MIN_EVERY_SECONDS) * 1000L
    }

    /**
     * 清单里 tasks 声明的静态校验；通过返回 null，否则返回错误说明。
     */
    fun validate(capabilities: List<String>, tasks: List<PluginTask>): String? {
        // An empty task list passes only when the tasks capability is also absent.
        if (tasks.isEmpty()) return if (PluginCapabilities.TASKS in capabilities) "声明了 tasks 能力，但清单里没有 tasks 数组" else null
        if (PluginCapabilities.TASKS !in capabilities) return "清单里有 tasks，但 capabilities 里没写 tasks"
        if (tasks.size > MAX_TASKS) return "一个插件最多声明 $MAX_TASKS 个任务"
        val ids = HashSet<String>()
        for (task in tasks) {
            val id = task.id
            if (id.isEmpty()) return "tasks 里有一项缺少 id"
            if (id.length > MAX_ID_LENGTH) return "任务 id 太长：$id"
            if (!ID_CHARS.matches(id)) return "任务 id 只允许字母、数字、点、短横线、下划线：$id"
            // HashSet.add returns false for an id already seen, which is how duplicates are
            // caught.
            if (!ids.add(id)) return "任务 id 重复：$id"
            if (task.everySeconds < MIN_EVERY_SECONDS || task.everySeconds > MAX_EVERY_SECONDS) {
                return "任务 $id 的 everySeconds 要在 $MIN_EVERY_SECONDS~$MAX_EVERY_SECONDS 之间"
            }
        }
        return null
    }
    private val ID_CHARS = Regex("^[A-Za-z0-9._-]+$")

    /** 单次任务执行的超时时长 */
    const val TIMEOUT_MS = 30_000L
}
