/*
 * Hashes this app's installed APK with SHA-256 and returns lowercase hex, or null when the package
 * info or the file is missing. The file is streamed in 64 KiB chunks, so memory use stays fixed
 * whatever the APK size.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * APK 自身的完整性摘要：对已安装 APK（[android.content.pm.ApplicationInfo.sourceDir]）
 * 整包计算 SHA-256。
 */
object PackageIntegrity {

    /**
     * 返回本 App 当前安装 APK 的 SHA-256（小写 hex）；找不到包信息或
     * sourceDir 不是文件时返回 null。会做一次完整文件流式哈希。
     */
    fun apkSha256(context: Context): String? {
        val pm = context.packageManager
        val info = try {
            pm.getApplicationInfo(context.packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        val apkFile = File(info.sourceDir)
        if (!apkFile.isFile) return null
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(apkFile).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two hex digits, so -1 becomes ff and the result is 64 characters long.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
