/*
 * Keeps a process-wide map from string resource entry names to override texts, used in place of
 * strings.xml lookups. apply replaces the whole map, and loadCache and cachedJson convert it to
 * and from a JSON object string. resolve finds the entry name for a resource id and formats the
 * override with the caller's args, or falls back to resources.getString when there is no override.
 * Both appText helpers send Compose and Context callers through resolve.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject
import java.util.Locale

/**
 * 文案中台：把界面文案做成「资源名 → 文本」映射，缺省回落到 strings.xml。
 */
object RemoteTexts {

    @Volatile
    private var texts: Map<String, String> = emptyMap()

    @Volatile
    var isLoaded: Boolean = false
        private set

    /** 应用一份新映射：键和值去掉首尾空白，丢弃空项；空映射 = 回落到内置默认。 */
    fun apply(fromMeta: Map<String, String>?) {
        // If trimming makes two keys equal, such as " title" and "title", mapKeys keeps the later
        // entry's value.
        texts = (fromMeta ?: emptyMap())
            .mapKeys { it.key.trim() }
            .filterKeys { it.isNotEmpty() }
            .mapValues { it.value.trim() }
            .filterValues { it.isNotEmpty() }
        // True only when at least one entry survived the trimming and filtering.
        isLoaded = texts.isNotEmpty()
    }

    /** 从上次缓存的 JSON 恢复映射；解析失败时忽略。 */
    fun loadCache(cachedJson: String?) {
        if (cachedJson.isNullOrBlank()) return
        try {
            val map = LinkedHashMap<String, String>()
            val obj = JSONObject(cachedJson)
            // optString turns non-string JSON values into their string form.
            obj.keys().forEach { map[it] = obj.optString(it) }
            // Malformed JSON throws before this point, so the existing map stays as it was.
            apply(map)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null rather than "{}" when there are no overrides.
     */
    fun cachedJson(): String? =
        if (texts.isEmpty()) null
        else JSONObject().apply { texts.forEach { (k, v) -> put(k, v) } }.toString()

    /** 按 strings.xml 资源取名：中台有值用中台文本，否则回落内置文案（格式参数两边都适用）。 */
    fun resolve(resources: Resources, @StringRes resId: Int, vararg args: Any): String {
        val name = resources.getResourceEntryName(resId)
        val remote = texts[name] ?: return resources.getString(resId, *args)
        return format(remote, *args)
    }

    private fun format(template: String, vararg formatArgs: Any): String =
        if (formatArgs.isEmpty()) template
        else try {
            // A template and args that don't match throw an IllegalFormatException, which is
            // caught below.
            String.format(Locale.getDefault(), template, *formatArgs)
        } catch (_: Throwable) {
            template // 中台文案的格式占位符和入参对不上时，宁可显示原文也别崩
        }
}

/** Compose 随处可用的 stringResource 替身：文案读 RemoteTexts 中台，回落 strings.xml。 */
@Composable
fun appText(@StringRes resId: Int, vararg args: Any): String =
    RemoteTexts.resolve(LocalContext.current.resources, resId, *args)

/** 非 Compose 场景的取文案入口。 */
fun Context.appText(@StringRes resId: Int, vararg args: Any): String =
    RemoteTexts.resolve(resources, resId, *args)
