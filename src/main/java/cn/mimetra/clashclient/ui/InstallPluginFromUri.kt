/*
 * Installs a plugin from a file the user picked, turning an unreadable file or any exception into
 * a failed result.
 */
package cn.mimetra.clashclient.ui

import android.net.Uri
import cn.mimetra.clashclient.BuildConfig
import cn.mimetra.clashclient.core.plugin.InstallResult

internal fun MainActivity.installPluginFromUri(uri: Uri): InstallResult {
    return try {
        // Gives the app's version name to the store along with the stream.
        contentResolver.openInputStream(uri)?.use { input ->
            pluginStore.install(input, BuildConfig.VERSION_NAME)
        } ?: InstallResult.Failed("无法读取选中的文件")
    } catch (e: Exception) {
        InstallResult.Failed("读取文件失败：${e.message ?: "未知错误"}")
    }
}
