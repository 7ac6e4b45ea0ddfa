/*
 * Pairs a permission with the status computed for it and exposes the permission's wire name, label
 * and description for display.
 */
package cn.mimetra.clashclient.core.plugin

/** 单项系统权限在当前 API level 下的展示状态 */
data class PluginSystemPermissionState(
    val permission: PluginSystemPermission,
    val status: PluginSystemPermissionStatus,
) {
    val wireName: String get() = permission.wireName
    val label: String get() = permission.label
    val description: String get() = permission.description
}
