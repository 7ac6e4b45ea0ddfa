/*
 * Turns a plugin's JSON parameter string into a system notification. It returns null when the
 * notification is posted, or a readable reason when it is not. post parses and clamps the fields,
 * checks permission, makes sure the channel exists, then builds and posts the notification, with
 * canNotify, ensureChannel and priorityOf as its helpers. The only shared state is the id counter,
 * so each post uses a new id and does not replace an earlier notification.
 */
package cn.mimetra.clashclient.core.plugin.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.ui.MainActivity
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * 把一条插件想说的话发成系统通知。
 *
 * 它不知道钩子是什么，不知道谁在等结果，只知道一件事：
 * **这条话能不能发出去**。发不出去时返回一句人话，别的什么都不管。
 */
object PluginNotifier {

    /**
     * ensureChannel creates the channel under this id, and the builder posts to the same id, so
     * the two must stay in step.
     */
    const val CHANNEL_ID = "plugin_notice"
    /**
     * These limits apply after trimming. For example, a 130-character title keeps only its first
     * 120 characters.
     */
    private const val MAX_TITLE = 120
    private const val MAX_BODY = 500

    /** 通知 id 从 1000 起递增。 */
    private val nextId = AtomicInteger(1000)

    /** 插件写的 level 不在这里面，那就当 info，不扔、不报错。 */
    private val LEVELS = setOf("info", "warn", "error")

    /**
     * 发出这条通知。
     *
     * @return null 表示发出去了；否则是一句人话，说为什么没发成。
     */
    @Suppress("MissingPermission") // 发之前已经用 canNotify 查过通知权限
    fun post(context: Context, pluginName: String, paramsJson: String): String? {
        // Any parse failure is returned to the caller as a message rather than thrown.
        val params = runCatching { JSONObject(paramsJson) }.getOrNull()
            ?: return "通知参数不是合法的 JSON"

        val title = params.optString("title").trim().take(MAX_TITLE)
        val body = params.optString("body").trim().take(MAX_BODY)
        // For example, " WARN " becomes "warn", and "debug" falls back to "info".
        val level = params.optString("level", "info").trim().lowercase()
            .let { if (it in LEVELS) it else "info" }

        // A notification is still posted when only one of title or body is present; the builder
        // fills in the missing one.
        if (title.isEmpty() && body.isEmpty()) {
            return "通知的 title 与 body 都是空的"
        }

        // 先查权限再动手——没权限时 notify() 会抛异常。
        if (!canNotify(context)) {
            return "没有通知权限（系统设置里关掉了，或者安卓 13 以上还没同意）"
        }

        ensureChannel(context)

        val manager = NotificationManagerCompat.from(context)
        // Request code 0 together with FLAG_UPDATE_CURRENT means every plugin notification shares
        // one PendingIntent, and that intent opens MainActivity.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            // 插件没给标题时用插件名——总比一条没头的通知强。
            .setContentTitle(title.ifEmpty { pluginName })
            .setContentText(body.ifEmpty { "（没有正文）" })
            // 插件不能指定图标，统一用应用自己的图标。
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(priorityOf(level))
            // 正文可能比较长，展开后显示全文
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.ifEmpty { "（没有正文）" }))
            .build()

        return try {
            // getAndIncrement is atomic, so concurrent posts still get distinct ids, counting up
            // from 1000.
            manager.notify(nextId.getAndIncrement(), notification)
            null
        } catch (e: SecurityException) {
            // 查完权限到发通知之间，权限仍可能被收回。捕住它返回一句人话，不让插件崩。
            "发通知被系统拒绝：${e.message ?: "没有权限"}"
        } catch (e: Exception) {
            "发通知失败：${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * 能不能发。
     *
     * [androidx.core.app.NotificationManagerCompat.areNotificationsEnabled] 把两件事合到一个函数里：
     * **系统通知总开关**（设置里对整个应用）和 **Android 13 以上的运行时权限**（POST_NOTIFICATIONS）。
     */
    private fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * level 到优先级。不是每条插件通知都用 HIGH。
     */
    private fun priorityOf(level: String): Int = when (level) {
        "error" -> NotificationCompat.PRIORITY_HIGH      // 坏了要让人马上看见
        "warn" -> NotificationCompat.PRIORITY_DEFAULT    // 值得注意，但不必打断
        else -> NotificationCompat.PRIORITY_LOW          // info 就安安静静落进通知栏
    }

    /**
     * 建通道。Android 8 起没有通道就发不出通知。
     *
     * 每次 post 都调一次；通道已经存在就直接返回。
     */
    private fun ensureChannel(context: Context) {
        // Notification channels only exist from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Because of this early return, calling ensureChannel on every post costs only a lookup
        // once the channel exists.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "插件通知",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "插件主动发出的提醒。嫌吵可以在系统设置里只关这一条。"
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }
}
