package cn.mimetra.clashclient.core.plugin

/** 系统权限状态（按当前 API level 计算） */
enum class PluginSystemPermissionStatus { Granted, Missing, Unavailable }
