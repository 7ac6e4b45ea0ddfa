/*
 * Captures logs off the main thread, then records a log line and redraws the log card.
 */
package cn.mimetra.clashclient.ui

import cn.mimetra.clashclient.core.LocalLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程抓取 logcat，记录一条日志后重绘日志卡。 */
internal suspend fun MainActivity.refreshLogCardFromLogcat() {
    withContext(Dispatchers.IO) {
        // The Boolean result is ignored, so the note and redraw still happen when capture returns
        // false.
        captureKernelLogsSnapshot()
    }
    LocalLog.write("日志", "已抓取本进程最近的 logcat")
    renderLogCard()
}
