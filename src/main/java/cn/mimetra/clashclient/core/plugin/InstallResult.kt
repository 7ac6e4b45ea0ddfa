/*
 * Outcome of one plugin install; callers handle both cases with an exhaustive when.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 安装一个插件包的结果：Ok 带装好的插件 id，Failed 带一句可读原因。
 */
sealed interface InstallResult {
    data class Ok(val id: String) : InstallResult
    data class Failed(val reason: String) : InstallResult
}
