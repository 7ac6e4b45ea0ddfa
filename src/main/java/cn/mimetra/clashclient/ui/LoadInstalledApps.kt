package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.ui.screen.AppEntry

/** 查询已安装的应用列表。 */
internal suspend fun MainActivity.loadInstalledApps(): List<AppEntry> = queryInstalledApps()
