/*
 * Maps each action kind to its lowercase wire name and back; parsing trims and lowercases first,
 * so " PROMPT " yields Prompt, while blank or unrecognized text falls back to Command.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 插件动作的形态——[PluginAction] 的 kind 字段。
 */
enum class PluginActionKind(val wireName: String) {
    /** 就地执行的命令。 */
    Command("command"),

    /** 输入类动作。 */
    Prompt("prompt"),

    /** 开关/选择类动作。 */
    Toggle("toggle");

    companion object {
        /** 按线上名称解析，不认识的都当作 [Command]。 */
        fun fromWire(raw: String): PluginActionKind =
            when (raw.trim().lowercase()) {
                Prompt.wireName -> Prompt
                Toggle.wireName -> Toggle
                else -> Command
            }
    }
}
