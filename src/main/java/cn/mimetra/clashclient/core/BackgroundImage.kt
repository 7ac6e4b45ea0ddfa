/*
 * Fetches a background image over HTTP, keeps its bytes as `<version>.img` under
 * `filesDir/background`, and decodes it at a reduced sample size; `blurred` separately produces a
 * softened copy. `load` drives the flow: prune stale versions, try the cached file, and otherwise
 * call `downloadWithRetry`. That first calls `download` on the default network, then
 * `downloadDirect` on non-VPN networks, and both share `readBody` for status and size checks. A
 * non-retryable HTTP status travels as `NonRetryableException` from `readBody` to
 * `downloadWithRetry`, which stops. Download, write and decode failures are logged and become null
 * results.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 仪表盘背景图的拉取 / 缓存 / 模糊化。纯 I/O + 像素运算；
 * 线程模型由调用方保证，[load] 同步阻塞，须在子线程跑。
 *
 * 持久化：以背景版本号命名文件；超过 [STALE_MS] 未使用的其他版本会被清掉。
 * 文件 [File.setLastModified] 跟最近使用——14 天 LRU 用它判断清理。
 *
 * 下载最多尝试 [DOWNLOAD_ATTEMPTS] 次（首次 + 两次重试）；但不可重试的状态码（如 404 / 403）不重试。
 */
object BackgroundImage {
    /**
     * Applied separately as connect and read timeout on each connection, so one attempt can take
     * longer than this in total.
     */
    const val TIMEOUT_MS = 8_000
    /**
     * An 8 MiB cap, checked against the advertised Content-Length and again against the running
     * byte count while reading.
     */
    const val MAX_BYTES = 8L * 1024 * 1024
    /**
     * With the default, the blur's low-resolution step is 67 px wide (270 / 4).
     */
    const val BLUR_WIDTH = 270

    private const val CACHE_DIR = "background"
    /**
     * 14 days in milliseconds, compared against each file's lastModified.
     */
    private const val STALE_MS = 14L * 24 * 60 * 60 * 1000
    private const val TAG = "BackgroundImage"

    /** 背景拉取的总尝试次数（1 + 重试 N-1 次）。 */
    private const val DOWNLOAD_ATTEMPTS = 3
    /** 重试退避基准（乘以 attempt 序号线性放大），首次重试等 400 ms。 */
    private const val RETRY_BACKOFF_MS = 400L

    /**
     * 返回指定版本号的背景图（`targetWidth` px 宽）；首次下载，命中缓存直接读盘。
     * 网络失败 / 文件损坏 / 内存不足均返回 null，上层降级纯色背景。
     */
    fun load(context: Context, url: String, version: String, targetWidth: Int): Bitmap? {
        if (url.isBlank() || version.isBlank()) return null
        val cached = cacheFile(context, version)
        // Pruning runs on every call before the cache check and spares only the current version's
        // file, however old it is.
        pruneStale(context, cached)
        // 命中缓存：读盘优先，且把 lastModified 顶到现在——App 一直在用就不该在 14 天点被清理。
        if (cached.isFile && cached.length() > 0) {
            decode(cached, targetWidth)?.let {
                cached.setLastModified(System.currentTimeMillis())
                return it
            }
            // 解码失败说明文件被污染（半下载） → 删除重拉，别总卡在这一处。
            Log.w(TAG, "背景图缓存无法解码，重新下载：${cached.name}")
            cached.delete()
        }
        // 首次走默认网络，失败后改走本 App VPN 之外的网络重试（防 loop）。
        val body = downloadWithRetry(context, url) ?: return null
        try {
            // `cacheFile` only builds the path, so the directory must be created on first use.
            cached.parentFile?.mkdirs()
            cached.writeBytes(body)
        } catch (e: Exception) {
            Log.w(TAG, "背景图保存失败：${e.message}")
            // 写盘失败也尝试用内存里的字节解出 Bitmap，至少这次能用
            return decode(body, targetWidth)
        }
        // This decodes the file just written rather than `body`, so a partial write fails here
        // instead of later.
        return decode(cached, targetWidth)
    }

    /**
     * 把 [source] 模糊化——降采样 + 双线性放大。
     * OOM / 解码异常返回 null。
     */
    fun blurred(source: Bitmap, targetWidth: Int = BLUR_WIDTH): Bitmap? {
        if (source.width <= 0 || source.height <= 0) return null
        // Example: a 1080x1920 source with width 270 gives w=270 and h=480, a 67x120 intermediate,
        // and a 270x480 result.
        val w = targetWidth.coerceAtLeast(48)
        val h = (source.height.toFloat() / source.width * w).toInt().coerceAtLeast(48)
        return try {
            val low = Bitmap.createScaledBitmap(source, (w / 4).coerceAtLeast(12), (h / 4).coerceAtLeast(12), true)
            val up = Bitmap.createScaledBitmap(low, w, h, true)
            // createScaledBitmap can return its input when the size already matches. The
            // inequality checks keep the returned bitmap and the caller's source from being
            // recycled.
            if (low != up && low != source && !low.isRecycled) low.recycle()
            up
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "生成模糊背景失败（内存不足）")
            null
        } catch (e: Exception) {
            Log.w(TAG, "生成模糊背景失败：${e.message}")
            null
        }
    }

    /**
     * The version string is used verbatim as the file name, so each distinct version gets its own
     * cache entry.
     */
    fun cacheFile(context: Context, version: String): File =
        File(File(context.filesDir, CACHE_DIR), "$version.img")

    private fun pruneStale(context: Context, keep: File) {
        val dir = File(context.filesDir, CACHE_DIR)
        val files = dir.listFiles() ?: return
        val threshold = System.currentTimeMillis() - STALE_MS
        for (f in files) {
            // Files are matched by name because they all share one directory; the cache-hit path
            // bumps lastModified, so age here means time since last use.
            if (f.name != keep.name && f.lastModified() < threshold) f.delete()
        }
    }

    private fun decode(file: File, targetWidth: Int): Bitmap? {
        return try {
            // The first pass reads only the dimensions without allocating pixels; a file that is
            // not a decodable image leaves them non-positive, and the full decode is skipped.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSizeFor(bounds.outWidth, targetWidth)
                // `RGB_565` takes 2 bytes per pixel instead of 4 and drops alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeFile(file.absolutePath, opts)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "背景图解码失败（内存不足）")
            null
        } catch (e: Exception) {
            Log.w(TAG, "背景图解码失败：${e.message}")
            null
        }
    }

    /**
     * Used only when writing the cache file failed; it follows the same two-pass decode as the
     * file variant.
     */
    private fun decode(bytes: ByteArray, targetWidth: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, targetWidth)
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    } catch (e: OutOfMemoryError) {
        Log.w(TAG, "背景图解码失败（内存不足）")
        null
    } catch (e: Exception) {
        Log.w(TAG, "背景图解码失败：${e.message}")
        null
    }

    /** 2 的幂 inSampleSize，解码后宽 ≥ targetWidth；targetWidth <= 0 不降采样。 */
    fun sampleSizeFor(sourceWidth: Int, targetWidth: Int): Int {
        if (sourceWidth <= 0 || targetWidth <= 0) return 1
        var size = 1
        // Example: source width 1920 and target 270: 960 ≥ 270 gives 2, 480 ≥ 270 gives 4, 240 <
        // 270 stops, so it returns 4 and decodes 480 px wide.
        while (sourceWidth / (size * 2) >= targetWidth) size *= 2
        return size
    }

    /**
     * 单次拉取；失败时 [Log.w] 报告原因并返回 null，不可重试的状态码抛 [NonRetryableException]。
     */
    private fun download(url: String): ByteArray? {
        // Declared outside the try so the finally block can disconnect even when `readBody`
        // throws.
        var connection: HttpURLConnection? = null
        return try {
            // This opens the connection on the default route, unlike `downloadDirect`, which opens
            // it through a specific Network.
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ClashClient-Background")
            }
            readBody(connection)
        } catch (e: NonRetryableException) {
            // 不可重试：直接抛出，外层 [downloadWithRetry] 会捕获并停止重试。
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "背景图下载失败：${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * 带重试的下载。
     *
     * 总尝试 [DOWNLOAD_ATTEMPTS] 次（含首次），重试只针对 null（瞬态失败）；首次下载遇到不可重试的
     * 状态码（见 [isRetryableStatus]）**立即返回 null 不重试**。
     *
     * [context] 供重试时定位「本 App 之外」的 underlying network：拿到后用 `network.openConnection()`
     * 走它（不带本 App VPN，防回环）。
     */
    private fun downloadWithRetry(context: Context, url: String): ByteArray? {
        // Attempt 1 uses `download`; attempts 2 and 3 use `downloadDirect`.
        for (attempt in 1..DOWNLOAD_ATTEMPTS) {
            val result = try {
                if (attempt == 1) download(url) else downloadDirect(context, url)
            } catch (e: NonRetryableException) {
                Log.w(TAG, "背景图返回 ${e.code}，重试也没用（地址错了或直链签名过期）")
                return null
            }
            if (result != null) return result
            if (attempt < DOWNLOAD_ATTEMPTS) {
                try {
                    // The waits are 400 ms after attempt 1 and 800 ms after attempt 2; there is no
                    // wait after the last attempt.
                    Thread.sleep(RETRY_BACKOFF_MS * attempt)
                } catch (e: InterruptedException) {
                    // Restoring the interrupt flag lets the calling thread still see the
                    // interruption after the download is abandoned.
                    Thread.currentThread().interrupt()
                    return null
                }
            }
        }
        Log.w(TAG, "背景图重试 $DOWNLOAD_ATTEMPTS 次仍失败，本次回到纯色背景")
        return null
    }

    /**
     * 直连 underlying network（NOT_VPN + INTERNET）下载——重试路径用，避免重试也被本 App 的 VPN 回环。
     * 依次尝试每个合适的网络；都失败或找不到合适网络时返回 null。
     */
    private fun downloadDirect(context: Context, url: String): ByteArray? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        try {
            // Networks are tried in the order the list gives them, and the first non-null body
            // wins.
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                // Skips every VPN transport, including this app's own tunnel, and any network
                // without the internet capability.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) continue
                val connection = try {
                    // `as?` turns a non-HTTP connection into null; together with the catch, any
                    // failure to open a connection skips just this network.
                    net.openConnection(URL(url)) as? HttpURLConnection
                } catch (e: Exception) {
                    null
                } ?: continue
                try {
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.instanceFollowRedirects = true
                    connection.setRequestProperty("User-Agent", "ClashClient-Background")
                    val body = readBody(connection)
                    if (body != null) return body
                } catch (e: Exception) {
                    Log.w(TAG, "背景图直连下载失败：${e.message}")
                } finally {
                    connection.disconnect()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "找不到可直连的网络：${e.message}")
        }
        return null
    }

    /** 共享的"读状态码 + 截 size cap"，download 与 downloadDirect 复用。 */
    private fun readBody(connection: HttpURLConnection): ByteArray? {
        // Example: 404 and any unfollowed 3xx throw and end all retries, while 503 returns null
        // and is retried.
        if (connection.responseCode !in 200..299) {
            Log.w(TAG, "背景图返回 ${connection.responseCode}")
            // 5xx / 408 / 429 标 retryable；其余非 2xx 标 non-retryable
            if (!isRetryableStatus(connection.responseCode)) {
                throw NonRetryableException(connection.responseCode)
            }
            return null
        }
        // An unknown length is -1 and passes this check; the read loop below enforces the cap in
        // that case.
        if (connection.contentLengthLong > MAX_BYTES) {
            Log.w(TAG, "背景图过大（${connection.contentLengthLong} 字节）")
            return null
        }
        return connection.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(32 * 1024)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                total += n
                if (total > MAX_BYTES) {
                    Log.w(TAG, "背景图超过上限，已放弃")
                    // Returning from inside `use` still closes the input stream.
                    return null
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    }

    /** 除 408 / 429 外的 4xx 视为 deterministic 失败，不重试；5xx / 408 / 429 可重试。 */
    fun isRetryableStatus(code: Int): Boolean = code >= 500 || code == 408 || code == 429

    /** 标记给 [downloadWithRetry] 看的"重试也白搭"信号。 */
    private class NonRetryableException(val code: Int) : Exception("HTTP $code")
}
