package cn.mimetra.clashclient.ui

import android.util.Log

/** 初始化 Controller，失败时记录日志并返回失败的 [Result]。 */
internal suspend fun MainActivity.prepareController(): Result<Unit> =
    runCatching { controller.prepare() }.onFailure { Log.w("MainActivity", "初始化失败：${it.message}") }
