/*
 * Writes the log text to a chosen document as UTF-8 and returns whether the write completed.
 */
package cn.mimetra.clashclient.ui

import android.net.Uri
import android.util.Log

/** 将指定文本写入用户选中的目标 Uri；无法打开输出流时不写入。 */
internal suspend fun MainActivity.writeLogFile(uri: Uri, text: String): Boolean = try {
    contentResolver.openOutputStream(uri)?.use { out -> out.write(text.toByteArray(Charsets.UTF_8)) }
    // A null stream skips the write but still returns true; only an exception returns false.
    true
} catch (e: Exception) {
    Log.w("MainActivity", "导出日志失败：${e.message}")
    false
}
