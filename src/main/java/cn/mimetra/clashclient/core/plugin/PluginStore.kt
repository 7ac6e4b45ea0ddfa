/*
 * Keeps plugins as directories under the app's files area, and keeps each plugin's on/off state,
 * feature settings and permission grants in one SharedPreferences file keyed by plugin id.
 * Installation streams a zip into a hidden staging directory while checking entry paths and size
 * limits. It then locates and parses plugin.json and moves the package into a directory named
 * after the manifest id. Any existing version is parked under a hidden name until that move
 * succeeds. Listing and removal read manifests back from disk, so a directory whose name differs
 * from its manifest id is still found, and its state keys follow the manifest id.
 */
package cn.mimetra.clashclient.core.plugin

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipInputStream

/**
 * 插件文件落盘 + 启用态 / 功能开关 / 权限授予持久化。
 *
 * 落盘布局：filesDir/plugins/<id>/plugin.json（+ 其它资源文件）。清单解析交给纯函数 [parsePluginManifest]，
 * 宿主版本校验交给 [PluginVersion.satisfiesHost]，这边只管文件 IO。
 *
 * 启用态用 SharedPreferences（key `enabled.<id>`）而非写进 plugin.json。插件默认启用。
 *
 * 功能开关（key `features.<id>`）与权限授予（key `permissions.<id>`，见 [PluginGrant]）同样走 SharedPreferences。
 */
class PluginStore(private val context: Context) {

    /**
     * One preferences file holds all three key families; the prefixes added by enabledKey,
     * featuresKey and permissionsKey keep them apart.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 插件根目录：filesDir/plugins。构造时不建目录，list / install 会按需建。 */
    val rootDir: File = File(context.filesDir, ROOT_DIR_NAME)

    /** 扫描已安装插件。目录存在但清单解析不过的也返回（带 error），由管理页显示而非静默吞掉。 */
    fun list(hostVersion: String): List<InstalledPlugin> {
        if (!rootDir.exists() && !rootDir.mkdirs()) return emptyList()
        // listFiles can return null on an I/O error, hence orEmpty. Sorting is by manifest name,
        // or by directory name when the manifest failed, and id breaks ties between equal names.
        return rootDir.listFiles()
            .orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") } // 跳过 .install-* / .old-* 残留
            .map { readPlugin(it, hostVersion) }
            .sortedWith(compareBy({ it.manifest?.name ?: it.dirName }, { it.id }))
    }

    /**
     * A missing key reads as true, so a plugin counts as enabled until setEnabled(false) is
     * called. install never writes this key, which is how an upgrade keeps the previous state.
     */
    fun isEnabled(id: String): Boolean = prefs.getBoolean(enabledKey(id), true)

    fun setEnabled(id: String, enabled: Boolean) {
        prefs.edit().putBoolean(enabledKey(id), enabled).apply()
    }

    /** 插件内部 Hook / 功能开关。 */
    fun features(id: String): PluginFeatureSettings =
        PluginFeatureSettings.fromJson(prefs.getString(featuresKey(id), null))

    fun saveFeatures(id: String, settings: PluginFeatureSettings) {
        prefs.edit().putString(featuresKey(id), settings.toJson()).apply()
    }

    fun setHookEnabled(id: String, event: String, enabled: Boolean, manifest: PluginManifest) {
        // Read-modify-write: loads the stored settings, applies the hook change, normalizes
        // against the manifest, then saves the whole object back.
        saveFeatures(id, features(id).withHook(event, enabled, manifest).normalized(manifest))
    }

    fun setFeatureEnabled(id: String, capability: String, enabled: Boolean) {
        saveFeatures(id, features(id).withFeature(capability, enabled))
    }

    fun permissions(id: String): PluginGrant =
        PluginGrant.fromJson(prefs.getString(permissionsKey(id), null))

    /** 写入授予集，按 [declared] 规范化后保存。 */
    fun savePermissions(id: String, grant: PluginGrant, declared: Set<String> = emptySet()) {
        // Normalization runs on every save, with declared defaulting to an empty set when the
        // caller gives none.
        prefs.edit().putString(permissionsKey(id), grant.normalized(declared).toJson()).apply()
    }

    /**
     * 卸载：删目录 + 清启用态 / 功能开关 / 权限授予。目录名与 `manifest.id` 可能不一致时按 id 兜底查找。
     *
     * 返回是否真的删掉了东西；找不到目录或删除失败返回 false。
     */
    fun remove(id: String): Boolean {
        val dir = findDir(id) ?: return false
        // The manifest is read before deleting, because afterwards its id can no longer be
        // recovered.
        val manifestId = readManifest(dir)?.id
        // A partial delete returns false, and an exception also counts as false. In either case no
        // preference keys are cleared.
        val deleted = runCatching { dir.deleteRecursively() }.getOrDefault(false)
        if (deleted) {
            val editor = prefs.edit().remove(enabledKey(id)).remove(featuresKey(id)).remove(permissionsKey(id))
            // Removing directory foo whose manifest id is bar clears enabled.foo and enabled.bar,
            // and the features and permissions keys of both ids likewise.
            manifestId?.takeIf { it != id }?.let {
                editor.remove(enabledKey(it)).remove(featuresKey(it)).remove(permissionsKey(it))
            }
            editor.apply()
        }
        return deleted
    }

    /**
     * 从 zip 输入流安装。全程在 staging 目录进行，清单解析通过后再换入正式目录，失败不留半成品。
     *
     * 同 id 已装 → 覆盖升级（启用态保留）。
     */
    fun install(zip: InputStream, hostVersion: String): InstallResult {
        if (!rootDir.exists() && !rootDir.mkdirs()) {
            return InstallResult.Failed("\u65e0\u6cd5\u521b\u5efa\u63d2\u4ef6\u76ee\u5f55")
        }
        // The leading dot keeps the staging folder out of list, and the random UUID gives each
        // install its own folder.
        val staging = File(rootDir, ".install-${UUID.randomUUID()}")
        var old: File? = null
        return try {
            // The return inside let leaves install directly, but finally still runs and deletes
            // staging. Extraction also closes the given stream.
            extractError(zip, staging)?.let { return InstallResult.Failed(it) }

            // 兼容两种打包：plugin.json 直接在 zip 根，或在唯一一个含清单的子目录里。
            val packageRoot = locatePackageRoot(staging)
                ?: return InstallResult.Failed("\u538b\u7f29\u5305\u91cc\u6ca1\u6709 plugin.json")
            // Only the manifest format is checked here; host-version compatibility is not tested
            // at install time and is reported later by list.
            val manifest = when (val result = parsePluginManifest(File(packageRoot, MANIFEST_NAME).readText())) {
                is ManifestResult.Invalid -> return InstallResult.Failed(result.reason)
                is ManifestResult.Ok -> result.manifest
            }
            val target = File(rootDir, manifest.id)
            if (target.exists()) {
                // An existing install is renamed aside rather than deleted, so it can be restored
                // if the new package cannot be moved in.
                old = File(rootDir, ".old-${UUID.randomUUID()}")
                if (!target.renameTo(old)) return InstallResult.Failed("\u65e7\u7248\u672c\u76ee\u5f55\u6ca1\u79fb\u8d70\uff0c\u53ef\u80fd\u6b63\u88ab\u5360\u7528")
            }
            // If rename fails, moveDir copies instead, leaving the source inside staging for
            // finally to remove.
            if (!moveDir(packageRoot, target)) {
                old?.renameTo(target) // 回滚：把旧版本挪回来
                return InstallResult.Failed("\u5199\u5165\u63d2\u4ef6\u76ee\u5f55\u5931\u8d25")
            }
            old?.deleteRecursively()
            old = null
            InstallResult.Ok(manifest.id)
        } catch (e: Exception) {
            // Any exception, including an I/O error while reading the manifest, becomes Failed
            // with the exception message appended.
            InstallResult.Failed("\u5b89\u88c5\u5931\u8d25\uff1a${e.message ?: "\u672a\u77e5\u9519\u8bef"}")
        } finally {
            // Runs on every exit, including the early returns above. After a successful rename the
            // staging path may already be gone, which deleteRecursively tolerates.
            staging.deleteRecursively()
            // Non-null only when install left after parking the old version; if the rollback moved
            // it back, this path no longer exists.
            old?.deleteRecursively()
        }
    }

    /**
     * Every outcome yields an InstalledPlugin. In the three failure cases compatibility is false
     * and state is looked up by directory name, since no manifest id is known.
     */
    private fun readPlugin(dir: File, hostVersion: String): InstalledPlugin {
        val dirName = dir.name
        val manifestFile = File(dir, MANIFEST_NAME)
        if (!manifestFile.isFile) {
            return InstalledPlugin(dirName, null, isEnabled(dirName), false, "\u7f3a\u5c11 plugin.json", dirSize(dir), features(dirName), permissions(dirName))
        }
        val text = runCatching { manifestFile.readText() }.getOrNull()
            ?: return InstalledPlugin(dirName, null, isEnabled(dirName), false, "\u6e05\u5355\u8bfb\u4e0d\u51fa\u6765", dirSize(dir), features(dirName), permissions(dirName))
        return when (val result = parsePluginManifest(text)) {
            is ManifestResult.Invalid -> InstalledPlugin(
                dirName,
                null,
                isEnabled(dirName),
                false,
                result.reason,
                dirSize(dir),
                features(dirName),
                permissions(dirName),
            )
            is ManifestResult.Ok -> {
                val m = result.manifest
                // id 不一致时按清单 id 报（启用开关以清单为准）；目录名对不上算警告。
                val mismatch = if (m.id != dirName) "\u76ee\u5f55\u540d\u4e0e id \u4e0d\u4e00\u81f4\uff08\u5e94\u4e3a ${m.id}\uff09" else null
                // Compatibility comes from comparing the manifest's minimum host version with the
                // running host version.
                InstalledPlugin(
                    dirName,
                    m,
                    isEnabled(m.id),
                    PluginVersion.satisfiesHost(m.minHostVersion, hostVersion),
                    mismatch,
                    dirSize(dir),
                    features(m.id),
                    permissions(m.id),
                )
            }
        }
    }

    /** 先精确匹配目录名（绝大多数情况），对不上再按清单 id 扫。 */
    private fun findDir(id: String): File? {
        if (!rootDir.exists()) return null
        File(rootDir, id).takeIf { it.isDirectory }?.let { return it }
        // The scan parses each directory's manifest, hidden ones included, and returns the first
        // match in listFiles order.
        return rootDir.listFiles().orEmpty().firstOrNull { dir ->
            dir.isDirectory && readManifest(dir)?.id == id
        }
    }

    private fun readManifest(dir: File): PluginManifest? {
        val f = File(dir, MANIFEST_NAME)
        if (!f.isFile) return null
        val text = runCatching { f.readText() }.getOrNull() ?: return null
        // A read failure and a parse failure both become null, so callers cannot tell a missing
        // manifest from a broken one.
        return (parsePluginManifest(text) as? ManifestResult.Ok)?.manifest
    }

    /**
     * Sums file lengths only; any exception during the walk reports the size as 0.
     */
    private fun dirSize(dir: File): Long =
        runCatching { dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }.getOrDefault(0L)

    /** 安装包的根：plugin.json 在 staging 根 → 就是 staging；否则取含 plugin.json 的子目录（有且只有一个才认，避免乱猜）。 */
    private fun locatePackageRoot(staging: File): File? {
        // Example: a zip holding myplugin/plugin.json extracts to staging/myplugin/plugin.json, so
        // that child becomes the root. Two such children give null.
        if (File(staging, MANIFEST_NAME).isFile) return staging
        val children = staging.listFiles().orEmpty()
        return children.filter { it.isDirectory && File(it, MANIFEST_NAME).isFile }
            .singleOrNull()
    }

    private fun moveDir(source: File, target: File): Boolean {
        // When the copy fallback is used, files already in target are overwritten. Success means
        // target ends up a directory, and copy errors become false.
        if (source.renameTo(target)) return true
        return runCatching {
            source.copyRecursively(target, overwrite = true)
            target.isDirectory
        }.getOrDefault(false)
    }

    // --- zip 解压：路径防护 + 大小上限 ---

    /**
     * 解压到 [dest]。前置要求：zip 条目路径必须相对、不含 `..`、不含 `:`（防 zip slip），
     * 规范化后仍落在 [dest] 内；单文件 [MAX_SINGLE_FILE_BYTES]、总量 [MAX_TOTAL_BYTES]、
     * 条目数 [MAX_ENTRIES] 封顶，防 zip bomb 撑爆存储。忽略 `__MACOSX/` 与 `.DS_Store`。
     * 返回失败原因，成功返回 null。
     */
    private fun extractError(zip: InputStream, dest: File): String? {
        // The canonical form resolves symlinks and dot segments, so the containment check below
        // compares real paths.
        val destCanonical = dest.canonicalPath
        var entries = 0
        var total = 0L
        // use closes the ZipInputStream, and with it the caller's stream, also on every early
        // return inside the loop.
        ZipInputStream(BufferedInputStream(zip)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Skipped and directory entries are counted too, so the 2001st entry of any kind
                // fails.
                entries++
                if (entries > MAX_ENTRIES) return "\u538b\u7f29\u5305\u6761\u76ee\u8fc7\u591a\uff08\u6700\u591a 2000 \u4e2a\uff09"

                val rawName = entry.name
                if (rawName.contains(':')) return "\u538b\u7f29\u5305\u5305\u542b\u975e\u6cd5\u8def\u5f84" // 盘符防护
                // Backslashes become slashes first, so the absolute-path and parent-segment checks
                // also see Windows-style separators.
                val name = rawName.replace('\\', '/')
                if (name.startsWith("/")) return "\u538b\u7f29\u5305\u5305\u542b\u975e\u6cd5\u8def\u5f84"
                // Whole segments are compared, so a name like a..b passes while a/../b fails.
                if (name.split('/').any { it == ".." }) return "\u538b\u7f29\u5305\u5305\u542b\u975e\u6cd5\u8def\u5f84"

                // macOS 打包垃圾：直接跳过
                if (name.startsWith("__MACOSX/") || name.substringAfterLast('/') == ".DS_Store") {
                    zis.closeEntry()
                    entry = zis.nextEntry
                    continue
                }

                if (entry.isDirectory) {
                    File(dest, name).mkdirs()
                    zis.closeEntry()
                    entry = zis.nextEntry
                    continue
                }

                val out = File(dest, name)
                // Appending the separator makes the prefix test exact. With dest /p/.install-a, a
                // path /p/.install-ab/f shares the text prefix but is rejected.
                if (!out.canonicalPath.startsWith(destCanonical + File.separator)) {
                    return "\u538b\u7f29\u5305\u5305\u542b\u975e\u6cd5\u8def\u5f84"
                }
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { fos ->
                    val buf = ByteArray(8192)
                    var fileBytes = 0L
                    while (true) {
                        val n = zis.read(buf)
                        if (n < 0) break
                        // Both counters grow before the checks, so the chunk that crosses a limit
                        // is never written. The partial file stays in staging until install's
                        // finally removes it.
                        fileBytes += n
                        total += n
                        // The limit is 16,777,216 bytes. A file of exactly that size passes, but
                        // one more byte fails mid-stream.
                        if (fileBytes > MAX_SINGLE_FILE_BYTES) return "\u5355\u4e2a\u6587\u4ef6\u8fc7\u5927\uff08\u4e0a\u9650 16 MB\uff09"
                        // The total covers every file extracted so far, capped at 67,108,864
                        // bytes. Four 16 MB files fit exactly, and any further byte fails.
                        if (total > MAX_TOTAL_BYTES) return "\u89e3\u538b\u540e\u8fc7\u5927\uff08\u4e0a\u9650 64 MB\uff09"
                        fos.write(buf, 0, n)
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return null
    }

    private fun enabledKey(id: String) = "enabled.$id"

    private fun featuresKey(id: String) = "features.$id"

    private fun permissionsKey(id: String) = "permissions.$id"

    private companion object {
        const val MANIFEST_NAME = "plugin.json"
        const val PREFS_NAME = "cncp_plugin_state"
        const val ROOT_DIR_NAME = "plugins"

        const val MAX_ENTRIES = 2000
        const val MAX_SINGLE_FILE_BYTES = 16L * 1024 * 1024 // 16 MB
        const val MAX_TOTAL_BYTES = 64L * 1024 * 1024 // 64 MB
    }
}
