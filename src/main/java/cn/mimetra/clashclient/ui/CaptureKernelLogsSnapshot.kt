/*
 * Delegates kernel log capture to LocalLog with the application context and returns its Boolean
 * result.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.LocalLog

/** 抓取本进程最近的 logcat。 */
internal suspend fun MainActivity.captureKernelLogsSnapshot(): Boolean {
    return LocalLog.captureKernelLogs(applicationContext)
}
