/*
 * Keeps an on-device file of error entries for later upload. record builds a timestamped entry
 * with device info, scrubs it through the regex list and appends it. It then trims the file to its
 * newest entries. takePending re-scrubs the whole file for upload, and clear empties and removes
 * it. These three synchronize on the instance and swallow I/O failures, so callers on crash paths
 * are not interrupted.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local pending-error log: records exceptions + free-text detail and scrubs
 * sensitive fields before storing or handing them out.
 */
class ErrorLogService(private val context: Context) {
    private val file: File get() = File(context.filesDir, FILE_NAME)

    fun record(stage: String, detail: String?, throwable: Throwable? = null) {
        val parts = buildList {
            if (!detail.isNullOrBlank()) add(detail)
            if (throwable != null) {
                add("${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}")
                add(throwable.stackTraceToString())
            }
        }
        // Nothing is written and the mirror is not called when detail is blank and no throwable is
        // given.
        if (parts.isEmpty()) return

        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val entry = buildString {
            append("-----\n")
            append("time: ").append(time).append('\n')
            append("stage: ").append(scrub(stage)).append('\n')
            append("android: ").append(Build.VERSION.SDK_INT).append('\n')
            append("device: ").append(scrub(Build.MODEL)).append('\n')
            append("detail:\n").append(scrub(parts.joinToString("\n")))
        }

        // Best-effort: never throw from crash paths.
        synchronized(this) {
            runCatching { appendCapped(entry) }
        }
        // Also hand the entry to the optional secondary sink, if one is set.
        localMirror?.invoke(stage, entry.trim())
    }

    /** Optional secondary sink that receives each recorded entry. */
    var localMirror: ((stage: String, entry: String) -> Unit)? = null

    /**
     * Rewrites the whole file on each call. Past 128 KiB it keeps the last 128 KiB and drops the
     * partial entry at the front, so the file starts at an entry boundary.
     */
    private fun appendCapped(entry: String) {
        val existing = if (file.exists()) file.readText() else ""
        var combined = existing + entry + "\n"
        if (combined.length > MAX_LOCAL_CHARS) {
            combined = combined.takeLast(MAX_LOCAL_CHARS).let { tail ->
                val idx = tail.indexOf("\n-----\n")
                // idx + 1 skips only the newline, so the kept text begins with the "-----" marker.
                // With no marker in the tail, the cut fragment is kept as is.
                if (idx >= 0) tail.substring(idx + 1) else tail
            }
        }
        file.writeText(combined)
    }

    /**
     * This check is not synchronized, and any I/O error reads as no pending log.
     */
    fun hasPending(): Boolean = runCatching { file.exists() && file.length() > 0 }.getOrDefault(false)

    /** Returns the scrubbed pending log for upload, keeping only the most recent part if it is too long. */
    fun takePending(): String = synchronized(this) {
        runCatching {
            // These returns leave takePending directly, since runCatching and synchronized are
            // both inline.
            if (!file.exists()) return ""
            val raw = file.readText()
            if (raw.isEmpty()) return ""
            val scrubbed = scrub(raw)
            // Past 64 KiB, only the newest 64 KiB is sent after a notice line, and the cut may
            // fall mid-entry.
            if (scrubbed.length > MAX_UPLOAD_CHARS) {
                "（日志过长，仅上传最近部分）\n" + scrubbed.takeLast(MAX_UPLOAD_CHARS)
            } else {
                scrubbed
            }
        }.getOrDefault("")
    }

    fun clear() {
        synchronized(this) {
            // The content is emptied before the delete, so the log reads as empty even if the
            // delete fails.
            runCatching { if (file.exists()) { file.writeText(""); file.delete() } }
        }
    }

    companion object {
        private const val FILE_NAME = "pending-errors.log"
        private const val MAX_LOCAL_CHARS = 128 * 1024
        private const val MAX_UPLOAD_CHARS = 64 * 1024

        /**
         * The rules run in list order. Keyed ports and hosts become <port> and <node-host> before
         * the generic IP, host:port and domain rules see them. Secrets after key names are masked
         * last. Only rules starting with (?i) ignore case.
         */
        private val PATTERNS: List<Pair<Regex, String>> = listOf(
            Regex("(?i)\\b(server[_-]?port|port|ports|port-range)\\b(\\s*[:=]\\s*[\"']?)\\d{1,5}\\b") to "$1$2<port>",
            Regex("(?i)\\b(server|servername|sni|address)\\b(\\s*[:=]\\s*[\"']?)([A-Za-z0-9][A-Za-z0-9._-]*\\.[A-Za-z0-9._-]+|\\d{1,3}(\\.\\d{1,3}){3})([\"']?)") to "$1$2<node-host>$4",
            Regex("([a-zA-Z][a-zA-Z0-9+.-]*://)[^/\\s:@]+:[^/\\s:@]+@") to "$1<redacted>@",
            Regex("\\[[0-9a-fA-F:]{2,}](:\\d{1,5})?") to "<node-addr>",
            Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?\\b") to "<ip>",
            Regex("\\b[A-Za-z0-9][A-Za-z0-9-]*(\\.[A-Za-z0-9][A-Za-z0-9-]*)+:\\d{1,5}\\b") to "<node-addr>",
            Regex("\\b(?!(System|Microsoft|Windows|Newtonsoft|ClashClient|Clash|android|java|kotlin|org|com\\.android)\\.)(?!(localhost|example\\.(com|org|net))\\b)[A-Za-z0-9][A-Za-z0-9-]*(\\.[A-Za-z0-9][A-Za-z0-9-]*)*\\.(com|net|org|xyz|top|cn|io|me|cc|info|biz|site|online|shop|vip|club|live|fun|space|website|host|press|store|tech|link|app|dev|pro|asia|co|us|uk|de|jp|hk|sg|tw|kr|ru|fr|nl|ca|au|in|id|my|th|vn|ph|tr|br|mx|es|it|se|no|fi|dk|pl|ch|at|be|ie|pt|gr|cz|ro|hu|bg|hr|sk|si|lt|lv|ee|ua|by|kz|za)\\b") to "<domain>",
            Regex("(?i)\\b(uuid|password|passwd|psk|secret|token|auth|obfs-password|private-key|public-key|short-id)\\b(\\s*[:=]\\s*[\"']?)([^\\s\"',}]{4,})") to "$1$2<redacted>",
        )

        /**
         * A pattern that throws leaves the text unchanged and the next pattern still runs.
         */
        fun scrub(input: String?): String {
            if (input.isNullOrEmpty()) return ""
            var out: String = input
            for ((re, repl) in PATTERNS) {
                out = runCatching { re.replace(out, repl) }.getOrDefault(out)
            }
            return out
        }
    }
}
