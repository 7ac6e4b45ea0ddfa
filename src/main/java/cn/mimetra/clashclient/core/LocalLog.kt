/*
 * Keeps an append-only text log of app events on local storage, written only while an
 * authorization flag in shared preferences or a diagnostic flag allows it. install picks one sink
 * (a user-picked SAF folder, a MediaStore Downloads entry, a direct external-storage file, or the
 * app-specific directory) and stores the matching File or Uri in the object's fields. write,
 * appendCrash and captureKernelLogs then append through appendRaw, which dispatches on the sink
 * and falls back to the app-specific directory when a Uri write fails. After each write the log is
 * capped by rewriting it with trimToCap. Nothing is written until install or useTree has set
 * appContext and a sink; appends and trims run under one lock.
 */
package cn.mimetra.clashclient.core

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import cn.mimetra.clashclient.BuildConfig
import cn.mimetra.clashclient.vpn.ClashVpnService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * 本地运行日志（本地落盘）。
 *
 * 切换节点/同步/准备并启动等关键动作，以及闪退信息，
 * 都会用易读语句追加写入 cncp.log。
 *
 * 写入位置按优先级：
 *  - 已选好的 SAF 文件夹；
 *  - 公共下载目录 `Download/Cncp/logs/cncp.log`（仅 preferPublic 时）；
 *  - SD 卡 **Cncp/logs/cncp.log**（直写，免 SAF）；
 *  - 应用专属目录兜底。
 * 提供 [useTree]，让用户在设置里点一次选文件夹切到 SAF。
 *
 * 开关：
 *  - 面板授权本账号后开始落盘，取消授权停止；
 *  - 诊断开关打开时继续落盘；
 *  - 停止后只保留既有日志，不再写入。
 */
object LocalLog {

    private const val TAG = "LocalLog"
    private const val PREFS = "cncp_local_log"
    private const val KEY_TREE_URI = "treeUri"
    private const val KEY_AUTHORIZED = "authorized"
    /**
     * Size threshold of 524288 bytes, compared against sizeBytes() by trimIfNeeded after each
     * write.
     */
    const val MAX_BYTES = 512 * 1024
    /** 超出上限后的保留字节数 */
    const val KEEP_BYTES = 256 * 1024
    /** 导出用日志尾巴字符数 */
    const val MAX_EXPORT_CHARS = 64 * 1024
    /**
     * Shared by the direct file path, the MediaStore relative path and the labels shown in
     * settings, so renaming it moves all of them together.
     */
    const val DIR_NAME = "Cncp"
    const val SUB_DIR_NAME = "logs"
    private const val FILE_NAME = "cncp.log"

    /** 日志当前写到哪儿。*/
    enum class Sink { NONE, MEDIA_STORE, SD_CARD, SAF_TREE, APP_SPECIFIC }

    /**
     * Read without the lock on every write call, so it is volatile to make install or disable
     * visible across threads at once.
     */
    @Volatile
    private var enabled: Boolean = false
    /**
     * Chooses which of file, safFileUri or mediaStoreUri the read, write, size and clear paths
     * use; appendRaw can change it to APP_SPECIFIC on a failed Uri write.
     */
    @Volatile
    private var sink: Sink = Sink.NONE

    /**
     * Set only by install and useTree; until then the Uri helpers return null or false, so Uri
     * sinks write nothing.
     */
    private var appContext: Context? = null
    /**
     * Target for the SD_CARD and APP_SPECIFIC sinks; disable clears it.
     */
    private var file: File? = null
    /**
     * Root of the picked SAF folder, loaded from preferences by openSafSink or set directly by
     * useTree; disable keeps it.
     */
    private var treeUri: Uri? = null
    /** 缓存的 SAF 日志文件 Uri（在所选目录下） */
    private var safFileUri: Uri? = null
    /** 公共下载目录日志 Uri（MediaStore） */
    private var mediaStoreUri: Uri? = null
    /**
     * Held around appendRaw, trimming and date formatting, so lines from different threads are not
     * interleaved or lost during a read-trim-rewrite.
     */
    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is inside
     * synchronized(lock).
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * 按授权/诊断开关决定是否落盘，并选出可写的日志位置。
     * @param preferPublic true → 优先写到公共下载目录。
     */
    fun install(context: Context, diagnostic: Boolean = false,
                preferPublic: Boolean = false) {
        // When persistence is not allowed this returns before any sink is chosen or any file is
        // touched.
        enabled = LogAuthorization.shouldPersist(false, diagnostic, isAuthorized(context))
        if (!enabled) return
        appContext = context.applicationContext
        // 优先用已选好的 SAF 树
        if (openSafSink(context)) {
            sink = Sink.SAF_TREE
        } else if (preferPublic && openMediaStoreSink(context)) {
            sink = Sink.MEDIA_STORE
        } else if (openSdCardSink()) {
            sink = Sink.SD_CARD
        } else if (openSafSink(context)) {
            sink = Sink.SAF_TREE
        } else if (openAppSpecificSink(context)) {
            sink = Sink.APP_SPECIFIC
        } else {
            // No sink could be opened, so logging is turned off rather than left enabled with
            // nowhere to write.
            sink = Sink.NONE
            enabled = false
            Log.w(TAG, "找不到可写的日志目录，本地日志关闭")
            return
        }
        // The banner is written directly and not through write(), so it carries no tag; the lock
        // is still needed for the shared date format.
        synchronized(lock) {
            appendRaw("\n========== " + stamp.format(Date()) + " 启动 v${BuildConfig.VERSION_NAME} ==========\n")
        }
        // The header lines go through write(), so they are time-stamped and can trigger a trim.
        appendSessionHeader(context, diagnostic)
        Log.i(TAG, "本地日志已启用（${sink}）：${path()}")
    }

    /** 记录本次会话的设备信息。 */
    private fun appendSessionHeader(context: Context, diagnostic: Boolean) {
        val authorized = isAuthorized(context)
        // If both flags are on, the diagnostic reason is the one recorded.
        val reason = when {
            diagnostic -> "诊断开关（--ez diag true）"
            authorized -> "服务端面板已授权该账号（本次启动沿用上次同步的结果，等本次同步确认）"
            else -> "（未启用）"
        }
        write("会话", "机型=${Build.MANUFACTURER} ${Build.MODEL}")
        write("会话", "系统=Android ${Build.VERSION.RELEASE ?: "?"} (API ${Build.VERSION.SDK_INT}) 包名=${context.packageName}")
        write("会话", "记录原因=$reason")
        write("会话", "日志文件=${path()}")
    }

    /**
     * 以优先公共下载目录 `Download/Cncp/logs/cncp.log` 的方式启动落盘。
     * 是否落盘仍由面板授权/诊断开关决定。
     */
    fun installEarly(context: Context) {
        // Used where the log should land in the public Downloads folder when the device allows it.
        install(context, diagnostic = false, preferPublic = true)
    }

    /** 服务端面板是否授权了本账号（用它决定是否自动落盘）。 */
    fun isAuthorized(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTHORIZED, false)

    /**
     * 授权 → 开始落盘；取消授权且诊断开关未开 → 停止写入。
     * 日志文件保留不删。
     */
    fun setAuthorized(context: Context, authorized: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prev = prefs.getBoolean(KEY_AUTHORIZED, false)
        // Skips the preference write when the value is unchanged; apply() updates the in-memory
        // value at once, so the install below already sees the new flag.
        if (prev != authorized) {
            prefs.edit().putBoolean(KEY_AUTHORIZED, authorized).apply()
        }
        if (authorized) {
            // Authorizing while already enabled does nothing more, so repeated syncs do not add
            // banners or headers.
            if (!enabled) {
                install(context, diagnostic = false, preferPublic = true)
                Log.i(TAG, "面板已授权本账号 → 日志开始落盘：${path()}")
                write("授权", "面板已允许本账号落盘日志（v${BuildConfig.VERSION_NAME}）")
            }
        } else {
            // Stops only if logging is on and the diagnostic flag from the VPN service's
            // preferences does not keep it on once authorization is gone.
            if (enabled &&
                !LogAuthorization.shouldPersist(
                    false,
                    diagnosticEnabled(context),
                    false
                )
            ) {
                // Written before disable() so the stop notice is the last line of the kept log.
                write("授权", "面板已关闭本账号的日志落盘，停止写入（已写内容保留）")
                disable("面板未授权")
            }
        }
    }

    /**
     * Reads the diagnostic flag from ClashVpnService's preference file, not from this object's own
     * file.
     */
    private fun diagnosticEnabled(context: Context): Boolean =
        context.getSharedPreferences(ClashVpnService.PREFS, Context.MODE_PRIVATE)
            .getBoolean(ClashVpnService.KEY_DIAGNOSTIC, false)

    /**
     * Clears only the sink and the cached file targets; treeUri, mediaStoreUri and appContext
     * stay, so a later install reuses the saved folder or the cached MediaStore Uri.
     */
    private fun disable(reason: String) {
        enabled = false
        sink = Sink.NONE
        file = null
        safFileUri = null
        Log.i(TAG, "本地日志已停止：$reason")
    }

    /** 把未捕获的闪退写进日志。 */
    fun appendCrash(thread: Thread, throwable: Throwable) {
        if (!enabled) return
        // The crash block is built outside the lock; only the date formatting is locked.
        val text = buildString {
            append("\n========== 崩溃 ==========\n")
            append("时间: ").append(synchronized(lock) { stamp.format(Date()) }).append('\n')
            append("版本: ${BuildConfig.VERSION_NAME}\n")
            append("设备: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n')
            append("系统: Android ").append(Build.VERSION.RELEASE)
                .append("（API ").append(Build.VERSION.SDK_INT).append("）\n")
            append("ABI : ").append(Build.SUPPORTED_ABIS.joinToString(",")).append('\n')
            append("线程: ").append(thread.name).append('\n')
            append(throwable.stackTraceToString())
            append("\n========== 崩溃结束 ==========\n")
        }
        // Appended without trimIfNeeded, so a crash block can push the log past MAX_BYTES until
        // the next write() trims it.
        synchronized(lock) { appendRaw(text) }
    }

    /**
     * 抓本进程最近的 logcat（`logcat --pid`），附加到本地日志末尾。
     * 最多等待 3 秒，调用方建议放在 IO 线程。
     */
    fun captureKernelLogs(context: Context, lines: Int = 400): Boolean {
        if (!enabled) return false
        return try {
            val pid = android.os.Process.myPid()
            // -d dumps the buffer and exits, -t keeps the last lines entries, --pid limits output
            // to this process, and stderr is merged into the same stream.
            val proc = ProcessBuilder(
                "logcat", "-d", "-v", "time", "-t", lines.toString(),
                "--pid=$pid",
            ).redirectErrorStream(true).start()
            // The process is killed if it does not exit within 3 seconds. Its output is drained
            // meanwhile, so a full pipe cannot keep it from exiting.
            val output = CompletableFuture.supplyAsync { proc.inputStream.bufferedReader().use { it.readText() } }
            // waitFor returns false if the process has not exited within 3 seconds; the reader
            // future is then left to end on its own.
            if (!proc.waitFor(3, TimeUnit.SECONDS)) {
                proc.destroy()
                synchronized(lock) { appendRaw("（抓内核日志超时，已放弃）\n") }
                return false
            }
            // Blocks until the reader hits end of stream, which follows once the process has
            // exited.
            val out = output.get()
            // The three parts share one lock hold, so no write() line can land between the
            // markers; this block is not trimmed here either.
            synchronized(lock) {
                appendRaw("\n---------- 内核/系统日志（$lines 行）----------\n")
                appendRaw(if (out.isBlank()) "（这次没抓到内容）\n" else out)
                appendRaw("---------- 内核/系统日志结束 ----------\n")
            }
            true
        } catch (e: Throwable) {
            synchronized(lock) { appendRaw("（这台设备不允许应用抓 logcat：${e.javaClass.simpleName} ${e.message}）\n") }
            false
        }
    }

    fun isEnabled(): Boolean = enabled

    fun currentSink(): Sink = sink

    /** 追加一条记录（永远不抛异常，不影响业务）。 */
    fun write(tag: String, message: String) {
        // Returns silently when disabled; every failure below is caught and logged, so callers
        // never see an exception.
        if (!enabled) return
        synchronized(lock) {
            // The shared date format is not thread-safe, so it is used under the lock.
            val line = "${stamp.format(Date())} [$tag] $message\n"
            appendRaw(line)
            // Runs while the lock is still held, so no other write can land between the size check
            // and the rewrite.
            trimIfNeeded()
        }
    }

    /** 读取最近的日志（最多 [maxChars] 字符，默认 64K），供导出。 */
    fun readTail(maxChars: Int = MAX_EXPORT_CHARS): String {
        // Reads outside the lock, so a trim running at the same moment can be seen half done.
        val text = try {
            readAll()
        } catch (e: Throwable) {
            Log.w(TAG, "读日志失败：${e.message}")
            ""
        }
        // Cuts by UTF-16 characters, not bytes: a 100000-character log with the default keeps its
        // last 65536 characters after a notice line.
        return if (text.length > maxChars) {
            "（日志较长，以下是最近部分）\n" + text.takeLast(maxChars)
        } else text
    }

    fun clear() {
        synchronized(lock) {
            try {
                // Each case truncates the current target to zero length; opening a Uri stream in
                // "wt" mode and closing it empties the document.
                when (sink) {
                    Sink.SD_CARD, Sink.APP_SPECIFIC -> file?.writeText("")
                    Sink.SAF_TREE -> ensureSafFileUri()?.let { uri ->
                        appContext?.contentResolver?.openOutputStream(uri, "wt")?.use { /* 清空 */ }
                    }
                    Sink.MEDIA_STORE -> ensurePublicFileUri()?.let { uri ->
                        appContext?.contentResolver?.openOutputStream(uri, "wt")?.use { /* 清空 */ }
                    }
                    Sink.NONE -> {}
                }
            } catch (_: Throwable) {}
        }
    }

    /** 当前路径的可读描述（供设置界面显示）。 */
    fun path(): String = when (sink) {
        Sink.SD_CARD, Sink.APP_SPECIFIC -> file?.absolutePath ?: ""
        // Shows the picked folder as an /sdcard path when the tree id is on the primary volume,
        // else the raw tree Uri; both name the folder, not the file inside it.
        Sink.SAF_TREE -> displayPathForTreeId(treeDocumentId()) ?: treeUri?.toString() ?: ""
        // Built from constants, not read back from the MediaStore entry.
        Sink.MEDIA_STORE -> publicLogPath()
        Sink.NONE -> ""
    }

    /** 本地日志当前状态的口语描述。 */
    fun sinkLabel(): String = when (sink) {
        Sink.SD_CARD -> "SD 卡 /$DIR_NAME/$SUB_DIR_NAME"
        Sink.SAF_TREE -> "你选择的文件夹（/$DIR_NAME/$SUB_DIR_NAME）"
        Sink.MEDIA_STORE -> "文件管理器的「下载/$DIR_NAME/$SUB_DIR_NAME」"
        Sink.APP_SPECIFIC -> "应用专属目录（Android 11+ 需要你选一次文件夹才能放到 SD 卡）"
        Sink.NONE -> "未启用"
    }

    /** 落盘位置需要用户选一个文件夹才能改到 SD 卡上（Android 11+ 限制）。 */
    fun needsFolderPick(): Boolean = enabled && sink == Sink.APP_SPECIFIC

    /** 日志当前占用的字节数。 */
    fun sizeBytes(): Long = when (sink) {
        Sink.SD_CARD, Sink.APP_SPECIFIC -> runCatching { file?.length() ?: 0L }.getOrDefault(0L)
        // The return inside runCatching leaves sizeBytes with 0 when no log Uri can be found.
        Sink.SAF_TREE -> runCatching { uriSize(ensureSafFileUri() ?: return 0L) }.getOrDefault(0L)
        Sink.MEDIA_STORE -> runCatching { uriSize(ensurePublicFileUri() ?: return 0L) }.getOrDefault(0L)
        Sink.NONE -> 0L
    }

    /**
     * 用户选了日志文件夹 → 把日志切换到那里（持久授权），并带上已有内容。
     * 返回是否成功。
     */
    fun useTree(context: Context, uri: Uri): Boolean {
        val resolver = context.contentResolver
        try {
            // Keeps access to the folder across restarts; if this fails the switch still goes
            // ahead for the current run.
            resolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: Throwable) {
            Log.w(TAG, "取得持久授权失败（本次运行仍可用）：${e.message}")
        }
        // Must run before sink and treeUri change below, because readAll reads from whatever sink
        // is current.
        val previous = runCatching { readAll() }.getOrDefault("")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TREE_URI, uri.toString()).apply()
        appContext = context.applicationContext
        treeUri = uri
        // Cleared so ensureSafFileUri looks up the file inside the new folder, not the old one.
        safFileUri = null
        sink = Sink.SAF_TREE
        // Turns logging on even if neither authorization nor diagnostics allowed it.
        enabled = true
        val ok = runCatching {
            val fileUri = ensureSafFileUri() ?: return@runCatching false
            // Uses "wt", so a cncp.log already in the picked folder is replaced by the old sink's
            // content plus the switch marker.
            writeTextToUri(fileUri, previous + "\n========== 日志目录已切换到这里 ==========\n")
            true
        }.recover { e ->
            Log.w(TAG, "切到所选文件夹失败：${e.message}"); false
        }.getOrDefault(false)
        if (ok) Log.i(TAG, "本地日志目录已切换：${path()}")
        return ok
    }

    // ---- 纯字符串工具 ----

    /** 日志超过 [maxBytes] 时保留最近 [keepBytes]，从换行处对齐避免半行。 */
    fun trimToCap(text: String, maxBytes: Int = MAX_BYTES, keepBytes: Int = KEEP_BYTES): String {
        // Counted in UTF-8 bytes, as sizeBytes() is. With the defaults, a 600K-byte text keeps its
        // last 262144 bytes, aligned to the next line (a character cut at the start falls in the
        // dropped partial line).
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Text within the cap comes back unchanged.
        if (bytes.size <= maxBytes) return text
        // Decodes the last keepBytes bytes; if that offset splits a multi-byte character, the
        // broken start lies in the partial line dropped below.
        val tail = String(bytes, bytes.size - keepBytes, keepBytes, Charsets.UTF_8)
        val firstNewline = tail.indexOf('\n')
        // Cuts only when a newline exists before the last character: a tail of "abc\ndef" gives
        // the notice plus "def", while "abc\n" or a tail with no newline is kept whole.
        return if (firstNewline in 0 until tail.length - 1) {
            "（已截断，只保留最近部分）\n" + tail.substring(firstNewline + 1)
        } else {
            "（已截断，只保留最近部分）\n" + tail
        }
    }

    /**
     * 把 SAF 树文档 id（如 "primary:Cncp/logs"）换成可读路径。
     * 非常规 id 返回 null（由调用方回退显示 Uri）。
     */
    fun displayPathForTreeId(treeId: String?): String? {
        // Examples: "primary:Cncp/logs" and "primary:/Cncp/logs/" give "/sdcard/Cncp/logs",
        // "primary:" gives "/sdcard", and "other:logs" or "abc" give null.
        if (treeId.isNullOrEmpty()) return null
        val colon = treeId.indexOf(':')
        if (colon < 0) return null
        val volume = treeId.substring(0, colon)
        val rel = treeId.substring(colon + 1).trim('/')
        if (!volume.equals("primary", ignoreCase = true)) return null
        return if (rel.isEmpty()) "/sdcard" else "/sdcard/$rel"
    }

    // ---- SD 卡直写 ----

    /** 计算 root 下 Cncp/logs/cncp.log 的路径（纯逻辑，可测）。 */
    fun sdCardFile(root: File): File =
        File(File(File(root, DIR_NAME), SUB_DIR_NAME), FILE_NAME)

    private fun openSdCardSink(): Boolean {
        // If the storage root cannot be obtained, this sink is skipped.
        val root = runCatching { Environment.getExternalStorageDirectory() }.getOrNull() ?: return false
        val target = sdCardFile(root)
        return runCatching {
            // The mkdirs result is ignored; whether writing works is decided by the appendText
            // probe below.
            target.parentFile?.mkdirs()
            target.appendText("")   // 触发写权限检测；无权限抛 EACCES
            // Assigned only after the probe succeeds, so a failed probe leaves the previous file
            // value alone.
            file = target
            true
        }.recover { e ->
            Log.i(TAG, "不能直接写 SD 卡（${e.message}），改用别的目录"); false
        }.getOrDefault(false)
    }

    /** 用上次选好的文件夹（持久授权）取或建日志文件。 */
    private fun openSafSink(context: Context): Boolean {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TREE_URI, null) ?: return false
        val uri = runCatching { Uri.parse(saved) }.getOrNull() ?: return false
        // Assigned even when the file lookup below fails, so path() can still show this folder.
        treeUri = uri
        safFileUri = null
        // True once the log file inside the folder has been found or created; the result is cached
        // in safFileUri.
        return runCatching { ensureSafFileUri() != null }.getOrDefault(false)
    }

    /**
     * 找/建 `Download/Cncp/logs/cncp.log`（公共下载目录，文件管理器可见）。
     * 仅 API 29+ 可用；条目不存在时新建，已存在则复用。
     */
    private fun openMediaStoreSink(context: Context): Boolean {
        // The Downloads collection and RELATIVE_PATH used here require API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return runCatching {
            val uri = ensurePublicFileUri(context) ?: return@runCatching false
            // Opening in append mode and writing zero bytes checks write access without changing
            // the content.
            context.contentResolver.openOutputStream(uri, "wa")?.use {
                it.write(ByteArray(0))
            }
            mediaStoreUri = uri
            true
        }.recover { e ->
            Log.i(TAG, "写公共下载目录不可用（${e.message}），改用别的目录"); false
        }.getOrDefault(false)
    }

    /** `Download/Cncp/logs/cncp.log` 的可读路径（供面板/导出）。 */
    private fun publicLogPath(): String =
        "/sdcard/Download/$DIR_NAME/$SUB_DIR_NAME/$FILE_NAME"

    /**
     * 取/建公共下载目录下的日志文件 Uri。
     * 新建使用 MediaStore（文件管理器可见）；同名已存在则复用。
     */
    private fun ensurePublicFileUri(context: Context? = appContext): Uri? {
        // A cached Uri is returned without checking that the entry still exists; disable does not
        // clear it.
        mediaStoreUri?.let { return it }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context == null) return null
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // Yields "Download/Cncp/logs"; the query adds a trailing slash to match the stored value,
        // while insert passes it without one.
        val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/$DIR_NAME/$SUB_DIR_NAME"
        // 1) 已存在同名文件（同路径）则复用
        runCatching {
            resolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND " +
                    "${MediaStore.MediaColumns.RELATIVE_PATH}=?",
                arrayOf(FILE_NAME, "$relativePath/"),
                null
            )?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    val u = ContentUris.withAppendedId(collection, id)
                    mediaStoreUri = u
                    return u
                }
            }
        }.onFailure { Log.w(TAG, "查询公共目录失败：${it.message}") }
        // 2) 不存在则新建
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        // A failed or null insert also sets mediaStoreUri to null, so the next call queries and
        // tries to insert again.
        return runCatching { resolver.insert(collection, values) }
            .onFailure { Log.w(TAG, "在公共目录创建日志失败：${it.message}") }
            .getOrNull()
            .also { mediaStoreUri = it }
    }

    /** 应用专属目录兜底（无需权限）：先外部专属目录，再内部 files 目录。 */
    private fun openAppSpecificSink(context: Context): Boolean {
        // getExternalFilesDir can return null when that storage is unavailable; the internal files
        // directory is used then.
        val external = runCatching { context.getExternalFilesDir(SUB_DIR_NAME) }.getOrNull()
        if (external != null && (external.exists() || external.mkdirs())) {
            file = File(external, FILE_NAME)
            return true
        }
        val dir = File(context.filesDir, SUB_DIR_NAME)
        if (!dir.exists() && !dir.mkdirs()) return false
        // Only the path is set; the file itself is created by the first append.
        file = File(dir, FILE_NAME)
        return true
    }

    // ---- 写入 ----

    private fun appendRaw(text: String) {
        // Callers hold the lock; the SAF and MediaStore branches may switch the sink and call this
        // again.
        when (sink) {
            Sink.SD_CARD, Sink.APP_SPECIFIC -> {
                val f = file ?: return
                runCatching {
                    // Recreates the directories before each append, so a deleted log folder is
                    // restored.
                    f.parentFile?.mkdirs()
                    f.appendText(text)
                }.onFailure { handleWriteFailure(it) }
            }
            Sink.SAF_TREE -> {
                // False when no log Uri can be resolved or appendToUri fails; exceptions are
                // logged and also count as false.
                val ok = runCatching {
                    val uri = ensureSafFileUri() ?: return@runCatching false
                    appendToUri(uri, text)
                }.onFailure { Log.w(TAG, "写 SAF 日志失败：${it.message}") }
                    .getOrDefault(false)
                // On failure the sink becomes APP_SPECIFIC and the same text is appended once more
                // through the file branch; if appContext is null or that directory fails, the text
                // is dropped.
                if (!ok) {
                    appContext?.let { ctx ->
                        if (openAppSpecificSink(ctx)) {
                            sink = Sink.APP_SPECIFIC
                            Log.w(TAG, "SAF 目录不可用，日志已回退到应用专属目录")
                            appendRaw(text)
                        }
                    }
                }
            }
            Sink.MEDIA_STORE -> {
                val ok = runCatching {
                    val uri = ensurePublicFileUri() ?: return@runCatching false
                    appendToUri(uri, text)   // SAF 的追加容错同样适用于 MediaStore Uri
                }.onFailure { Log.w(TAG, "写公共目录日志失败：${it.message}") }
                    .getOrDefault(false)
                if (!ok) {
                    appContext?.let { ctx ->
                        if (openAppSpecificSink(ctx)) {
                            sink = Sink.APP_SPECIFIC
                            Log.w(TAG, "公共目录不可用，日志已回退到应用专属目录")
                            appendRaw(text)
                        }
                    }
                }
            }
            Sink.NONE -> {}
        }
    }

    private fun handleWriteFailure(e: Throwable) {
        Log.w(TAG, "写日志失败：${e.message}")
    }

    /**
     * Rewrites the whole log when it exceeds MAX_BYTES: a 530000-byte file becomes about 262144
     * bytes after the notice line; the return inside runCatching just ends the call.
     */
    private fun trimIfNeeded() {
        runCatching {
            if (sizeBytes() <= MAX_BYTES) return
            val text = readAll()
            val kept = trimToCap(text)
            when (sink) {
                // writeText replaces the file content instead of appending.
                Sink.SD_CARD, Sink.APP_SPECIFIC -> file?.writeText(kept)
                Sink.SAF_TREE -> {
                    ensureSafFileUri()?.let { writeTextToUri(it, kept) }
                }
                Sink.MEDIA_STORE -> {
                    ensurePublicFileUri()?.let { writeTextToUri(it, kept) }
                }
                Sink.NONE -> {}
            }
        }.onFailure { Log.w(TAG, "截断日志失败：${it.message}") }
    }

    private fun readAll(): String = when (sink) {
        Sink.SD_CARD, Sink.APP_SPECIFIC -> {
            val f = file
            if (f == null || !f.exists()) "" else f.readText()
        }
        Sink.SAF_TREE, Sink.MEDIA_STORE -> {
            // Decodes Uri content as UTF-8, the same charset the file sinks use.
            val uri = if (sink == Sink.SAF_TREE) ensureSafFileUri() else ensurePublicFileUri()
            uri?.let { appContext?.contentResolver?.openInputStream(it) }
                ?.use { it.readBytes().decodeToString() }
                ?: ""
        }
        Sink.NONE -> ""
    }

    /**
     * Used only for the display path; a Uri that is not a tree Uri gives null.
     */
    private fun treeDocumentId(): String? {
        val tree = treeUri ?: return null
        return runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
    }

    /** 在所选文件夹下找或建 cncp.log。 */
    private fun ensureSafFileUri(): Uri? {
        // The cached Uri is reused until useTree, openSafSink or disable clears it.
        safFileUri?.let { return it }
        val tree = treeUri ?: return null
        val resolver = appContext?.contentResolver ?: return null
        val docId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
            ?: return null
        // The folder root's document Uri is the parent for a newly created log file.
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId)
        // 1) 已存在则复用
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        runCatching {
            resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
                ),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Matches the exact display name, and the first match wins.
                    if (c.getString(1) == FILE_NAME) {
                        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
                        safFileUri = uri
                        return uri
                    }
                }
            }
        }.onFailure { Log.w(TAG, "列出所选文件夹失败：${it.message}") }
        // 2) 不存在则新建
        return runCatching {
            // A failure or null result is not cached, so the next call lists and tries to create
            // again.
            DocumentsContract.createDocument(resolver, parentUri, "text/plain", FILE_NAME)
        }.onFailure { Log.w(TAG, "创建日志文件失败：${it.message}") }
            .getOrNull()
            ?.also { safFileUri = it }
    }

    /** 追加写；不支持追加时回退重写。 */
    private fun appendToUri(uri: Uri, text: String): Boolean {
        val resolver = appContext?.contentResolver ?: return false
        return runCatching {
            // "wa" asks the provider to append; some providers reject this mode, which sends
            // control to the rewrite below.
            resolver.openOutputStream(uri, "wa")?.use { it.write(text.toByteArray()) }
            true
        }.getOrElse { e ->
            Log.i(TAG, "SAF 不支持追加，改为重写：${e.message}")
            // readAll reads from the current sink's Uri, which is the same uri for both callers,
            // so the old content plus the new text replaces the document.
            writeTextToUri(uri, readAll() + text)
        }
    }

    private fun writeTextToUri(uri: Uri, text: String): Boolean {
        return runCatching {
            // "wt" truncates before writing, so the document holds only the given text.
            appContext?.contentResolver?.openOutputStream(uri, "wt")?.use {
                it.write(text.toByteArray())
            }
            true
        }.onFailure { Log.w(TAG, "写日志文件失败：${it.message}") }
            .getOrDefault(false)
    }

    /** 读 SAF 文档大小（提供方不报大小时数内容字节）；失败返回 0。 */
    private fun uriSize(uri: Uri): Long {
        val resolver = appContext?.contentResolver ?: return 0L
        return runCatching {
            // Uses the size the provider reports; if there is no row or the size is null, the
            // whole stream is read and its bytes counted.
            resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
                ?: resolver.openInputStream(uri)?.use { it.readBytes().size.toLong() }
                ?: 0L
        }.getOrDefault(0L)
    }
}
