/*
 * Maps the permission names a plugin manifest declares onto a fixed set of values, each with
 * user-facing label and description text. Lookup trims and lowercases the input and returns null
 * for unknown names, so canonicalize gives a wire name only for recognized permissions.
 */
package cn.mimetra.clashclient.core.plugin

/**
 * 插件可申请的权限。
 *
 * [wireName] 是清单里写的名字，[label] 和 [description] 是展示给用户看的文字。
 */
enum class PluginPermission(
    val wireName: String,
    /** 展示用的中文名。 */
    val label: String,
    /** 对用户说的大白话，不说模块名。 */
    val description: String,
) {
    /** 操作插件目录以外的文件。 */
    Files(
        wireName = "files",
        label = "操纵文件",
        description = "读写插件目录以外的文件",
    ),

    /** 调用宿主内部的方法，直接修改宿主的界面、连接流程等。 */
    Hook(
        wireName = "hook",
        label = "挂钩 / 改写应用",
        description = "调用客户端本体：能改界面与连接流程",
    ),

    /** 打开网络连接。 */
    Network(
        wireName = "network",
        label = "访问互联网",
        description = "打开网络连接（清单声明了才有这一项）",
    ),
    ;

    companion object {
        /** 全部权限。 */
        val ALL: List<PluginPermission> = entries.toList()

        /** 按 wire 名查（忽略首尾空白和大小写）；不认识的返回 null。 */
        fun fromWire(raw: String?): PluginPermission? {
            // A null input returns null before normalizing; for example " Hook " becomes "hook"
            // and matches Hook.
            val key = raw?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.wireName == key }
        }

        /** 把单个权限名规整成已知权限的 wire 名；不认识的返回 null。 */
        fun canonicalize(raw: String?): String? = fromWire(raw)?.wireName
    }
}
