/*
 * Runs a VPN service that starts the sing-box core through CoreRuntime, opens a TUN interface when
 * the core asks for one, and reports each step to the app as a package-local broadcast.
 * onStartCommand moves the service to the foreground and runs connect on a background thread.
 * connect validates the config, starts the core with a CorePlatformInterface wired to protect and
 * establishTun, then marks the service running. Teardown goes through shutdown, which the
 * shutdownDone flag limits to one run per service object; startup errors go through fail. The
 * connecting, isRunning and shutdownDone flags are shared by the main thread, the connect thread
 * and the core's stop callback, and the temporary config file is zero-filled and deleted on read,
 * stop and failure.
 */
package cn.mimetra.clashclient.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import cn.mimetra.clashclient.R
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.core.CoreLogClient
import cn.mimetra.clashclient.core.CorePlatformInterface
import cn.mimetra.clashclient.core.CoreRuntime
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.core.appText
import cn.mimetra.clashclient.core.ServiceLauncher
import cn.mimetra.clashclient.ui.MainActivity

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.TunOptions

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * 系统 VPN 服务，由 sing-box 内核（[CoreRuntime]/libbox）驱动。
 *
 * 启动内核 + 建立 TUN + 按应用分流；内核的平台请求交给 [CorePlatformInterface]
 * 处理（建 TUN、protect）。启动前先校验配置，日志写入 [LocalLog]（"内核"页）。
 * 配置文件读取后立即擦除；停止流程只执行一次。
 */
class ClashVpnService : VpnService() {
    companion object {
        const val ACTION_START = "cn.mimetra.clashclient.START"
        const val ACTION_STOP = "cn.mimetra.clashclient.STOP"
        const val ACTION_STATE_CHANGED = "cn.mimetra.clashclient.STATE_CHANGED"

        const val EXTRA_CONFIG = "config"
        const val EXTRA_DIAGNOSTIC = "diag"
        const val EXTRA_INSTANCE = "instance"
        const val EXTRA_STATE = "state"
        const val EXTRA_MESSAGE = "message"
        /** 自启重试标记：置位时不再自我重拉，避免无限重试。 */
        private const val EXTRA_RETRIED = "retried"

        const val PREFS = "clashclient"
        const val KEY_DIAGNOSTIC = "diagnostic_log"
        const val CONFIG_FILE_NAME = "runtime-config.yaml"

        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_ERROR = "error"

        private const val CHANNEL_ID = "clashclient_vpn"
        private const val NOTIFICATION_ID = 1001
        private const val TAG = "ClashVpnService"

        // TUN 虚拟网段
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_PREFIX = 30
        private const val TUN_DNS = "172.19.0.2"
        private const val TUN_MTU = 1500

        /**
         * Lives in the companion so other components can read it without binding; only this class
         * writes it, true from a finished connect until shutdown or fail.
         */
        @Volatile
        var isRunning: Boolean = false
            private set

        // 单调递增的实例序号：每次开始连接时分配，日志里带上以区分是第几次连接。
        private val instanceCounter = AtomicLong(0)
    }

    /**
     * Filled by connect and by establishTun, and released and nulled by both shutdown and fail.
     */
    private var commandServer: CommandServer? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var coreLogClient: CoreLogClient? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set on the main thread before the connect thread is spawned, so a second ACTION_START that
     * arrives during startup is ignored instead of starting a second core.
     */
    @Volatile private var connecting = false
    /**
     * Once shutdown has run, this stays true for this service object; connect clears it only to
     * re-run shutdown, and onStartCommand treats it as "still tearing down".
     */
    @Volatile private var shutdownDone = false
    /** 当前实例序号，每次开始连接时分配。 */
    @Volatile private var instanceId: Long = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> shutdown()
            ACTION_START -> {
                startForegroundCompat()
                if (shutdownDone) {
                    // 上一次实例正在拆除。若不是自启重试就在 500ms 后自启一次；
                    // 若已是 retried，放弃，等用户手动重连，防无限循环。
                    if (!intent!!.getBooleanExtra(EXTRA_RETRIED, false)) {
                        Log.i(TAG, "实例 #$instanceId 正在拆除，稍后重新拉起")
                        val retry = Intent(this, ClashVpnService::class.java)
                            .setAction(ACTION_START)
                            .putExtra(EXTRA_CONFIG, intent.getStringExtra(EXTRA_CONFIG))
                            .putExtra(EXTRA_RETRIED, true)
                        Handler(mainLooper).postDelayed({
                            runCatching { ServiceLauncher.start(applicationContext, retry) }
                        }, 500)
                    } else {
                        Log.w(TAG, "实例仍在拆除，放弃这次启动（等用户重试）")
                    }
                } else if (!connecting && !isRunning) {
                    // Numbered before the thread starts, so every log line and broadcast from
                    // connect carries the same number; the first start in a process gets 1, the
                    // next one 2.
                    instanceId = instanceCounter.incrementAndGet()
                    connecting = true
                    thread(name = "vpn-connect") { connect(intent!!) }
                } else {
                    Log.i(TAG, "已在连接/已连接，忽略重复启动")
                }
            }
            else -> if (isRunning) startForegroundCompat() else stopSelf()
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it; a new
        // connection always needs a fresh ACTION_START.
        return START_NOT_STICKY
    }

    /**
     * Runs on the vpn-connect thread; every path ends in exactly one of: state connected, a call
     * to fail, or a deferred shutdown.
     */
    private fun connect(intent: Intent) {
        try {
            // 配置优先取 Intent 内联，否则读临时配置文件（读后即擦）。
            val config = intent.getStringExtra(EXTRA_CONFIG) ?: readAndEraseConfigFile()
            // A missing or blank config fails before STATE_CONNECTING is ever broadcast.
            if (config.isNullOrBlank()) {
                fail("缺少配置，请先在应用里点击连接")
                return
            }
            broadcast(STATE_CONNECTING)

            LocalLog.write("内核", "开始启动 sing-box（配置 ${config.length} 字节）")
            try {
                CoreRuntime.checkConfig(config) // 启动前校验
            } catch (e: Exception) {
                fail("配置不合法：${e.message}")
                return
            }

            // 诊断日志开关：连接 Intent 携带，或偏好里已打开，任一为真即开启。
            val diagnostic = intent.getBooleanExtra(EXTRA_DIAGNOSTIC, false) ||
                getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_DIAGNOSTIC, false)
            CoreRuntime.setupOnce(this, "1.0.0", diagnostic)
            // The core calls back into establishTun when it needs the tunnel, and that call sets
            // tunInterface; protect lets the core's own sockets bypass the VPN.
            val platform = CorePlatformInterface(this, ::protect, ::establishTun, diagnostic)
            // The callback runs when the core asks to stop. shutdown closes this same server, so
            // it runs on its own thread rather than inside the core's callback.
            val server = CoreRuntime.start(platform, diagnostic) {
                Log.i(TAG, "内核请求停服务")
                thread(name = "vpn-kernel-stop") { shutdown() }
            }
            commandServer = server

            // 仅在本地日志开启时采集 sing-box 日志。
            if (LocalLog.isEnabled()) {
                coreLogClient = CoreLogClient().also { it.start() }
            }

            CoreRuntime.startService(server, config)
            // This block and the @Synchronized shutdown lock the same object, so checking
            // shutdownDone and publishing isRunning cannot interleave with a concurrent stop.
            synchronized(this) {
                // A stop that came while the core was starting found nothing to close: run it
                // again now that the core and TUN are open.
                if (shutdownDone) { shutdownDone = false; shutdown(); return }
                isRunning = true
                connecting = false
            }
            updateNotification(appText(R.string.notification_connected))
            broadcast(STATE_CONNECTED)
            Log.i(TAG, "sing-box 已启动，内核版本 ${CoreRuntime.version}")
            LocalLog.write("内核", "sing-box 已启动，内核版本 ${CoreRuntime.version}")
        } catch (e: Exception) {
            Log.e(TAG, "连接失败", e)
            LocalLog.write("内核", "sing-box 启动失败：${e.javaClass.simpleName}: ${e.message}")
            fail("连接失败：${e.message}")
        }
    }

    /** libbox 回调建 TUN：按 options 设置 MTU，铺路由/DNS/分流，返回 TUN fd。 */
    private fun establishTun(options: TunOptions): Int {
        val builder = Builder()
            .setSession("ClashClient")
            .setMtu(if (options.mtu > 0) options.mtu else TUN_MTU)
            .addAddress(TUN_ADDRESS, TUN_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TUN_DNS)
        // setMetered only exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        applySplitTunneling(builder)

        val pfd = builder.establish()
            ?: throw IllegalStateException("建立 VPN 隧道失败：未获得系统授权或已被撤销")
        // Kept so that shutdown or fail can close the descriptor; the core only receives the raw
        // fd number.
        tunInterface = pfd
        return pfd.fd
    }

    /**
     * 按 AppSettings 的分流模式配置 builder。
     * 黑名单：列出的应用不进 VPN（直连）；白名单：只有列出的应用走 VPN。
     * 白名单为空时退回全量隧道。装不上的包名跳过，不影响其余应用。
     */
    private fun applySplitTunneling(builder: Builder) {
        val settings = AppSettings(this)
        val apps = settings.splitApps
        // Any split mode other than these two adds no app rules, so every app goes through the
        // tunnel.
        when (settings.splitMode) {
            AppSettings.SPLIT_BLACKLIST -> {
                if (apps.isEmpty()) return
                // Counts only the packages the builder accepted; with three listed apps and one
                // not installed, the log shows 2/3.
                var ok = 0
                apps.forEach {
                    runCatching { builder.addDisallowedApplication(it); ok++ }
                        .onFailure { e -> Log.w(TAG, "分流黑名单：跳过 $it（${e.message}）") }
                }
                Log.i(TAG, "分流：黑名单模式，$ok/${apps.size} 个应用直连")
            }
            AppSettings.SPLIT_WHITELIST -> {
                if (apps.isEmpty()) {
                    Log.w(TAG, "分流：白名单模式但名单为空 —— 退回全量隧道（避免用户断网）")
                    return
                }
                var ok = 0
                apps.forEach {
                    runCatching { builder.addAllowedApplication(it); ok++ }
                        .onFailure { e -> Log.w(TAG, "分流白名单：跳过 $it（${e.message}）") }
                }
                Log.i(TAG, "分流：白名单模式，$ok/${apps.size} 个应用走代理")
            }
        }
    }

    /**
     * Reached from ACTION_STOP, the core's stop callback, a deferred stop in connect, onRevoke and
     * onDestroy. Any of these can run concurrently, so the method locks on the service object.
     */
    @Synchronized
    private fun shutdown() {
        // 只执行一次：ACTION_STOP / 内核自停 / onRevoke / onDestroy 先到者执行，其余在此短路。
        if (!shutdownDone) { shutdownDone = true } else {
            Log.i(TAG, "实例 #$instanceId 已经拆过了，跳过重复 shutdown")
            return
        }
        // Cleared so a later ACTION_START is not mistaken for a connection still in progress.
        connecting = false

        // 先停日志采集
        coreLogClient?.let { runCatching { it.stop() } }
        coreLogClient = null
        try {
            commandServer?.let {
                // closeService 与 close 各自吞掉异常，互不影响。
                runCatching { it.closeService() }
                runCatching { it.close() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "关闭内核出错：${e.message}")
        }
        commandServer = null
        try {
            tunInterface?.close()
        } catch (e: Exception) {
            Log.w(TAG, "关闭 TUN 出错：${e.message}")
        }
        tunInterface = null
        // Also covers a config file that connect never read because the config came inline.
        eraseConfigFile()
        isRunning = false
        broadcast(STATE_DISCONNECTED)
        LocalLog.write("内核", "sing-box 已停止（实例 #$instanceId）")
        // Removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Runs on the connect thread and does not set shutdownDone. The stopSelf below leads to
     * onDestroy, where shutdown still runs, so receivers see STATE_ERROR followed by
     * STATE_DISCONNECTED.
     */
    private fun fail(message: String) {
        Log.e(TAG, message)
        LocalLog.write("内核", "启动失败：$message（实例 #$instanceId）")
        connecting = false
        runCatching { commandServer?.close() }
        commandServer = null
        runCatching { tunInterface?.close() }
        tunInterface = null
        eraseConfigFile()
        isRunning = false
        broadcast(STATE_ERROR, message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Funnels into shutdown; when a stop already ran, this only logs and returns.
     */
    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /**
     * Runs when the user or another VPN app takes the VPN permission away; the tunnel is already
     * unusable, so the core is stopped too.
     */
    override fun onRevoke() {
        Log.i(TAG, "VPN 授权被撤销，正在断开")
        shutdown()
        super.onRevoke()
    }

    /** 读取配置文件并立即擦除 —— 配置只短暂落盘，不常驻磁盘。 */
    private fun readAndEraseConfigFile(): String? {
        // Returns null when the file is missing or unreadable; the file is erased only after a
        // successful read.
        val file = File(filesDir, CONFIG_FILE_NAME)
        if (!file.exists()) return null
        return try {
            file.readText(Charsets.UTF_8).also { eraseConfigFile() }
        } catch (e: Exception) {
            Log.w(TAG, "读配置文件失败：${e.message}")
            null
        }
    }

    private fun eraseConfigFile() {
        try {
            val file = File(filesDir, CONFIG_FILE_NAME)
            if (file.exists()) {
                val size = file.length()
                // Overwrites the contents with the same number of zero bytes before deleting, so
                // the config text is not left in the freed blocks.
                if (size > 0) file.writeBytes(ByteArray(size.toInt()))
                file.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "擦除配置失败：${e.message}")
        }
    }

    /**
     * Called on every ACTION_START, including ignored duplicates; the channel is created only
     * once, but the builder is rebuilt each time.
     */
    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                appText(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = appText(R.string.notification_channel_description)
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }

        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ClashVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(appText(R.string.app_name))
                .setContentText(appText(R.string.notification_connected))
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(openIntent)
                .addAction(
                    NotificationCompat.Action.Builder(0, appText(R.string.action_disconnect), disconnectIntent).build()
                )
                .setOngoing(true)
        // Stored so updateNotification can change only the text and keep the same actions.
        notificationBuilder = builder
        val notification = builder.build()

        // Android 14+ 按类型逐一尝试，成功即返回。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Tries system-exempted first, then special-use. If both throw, the loop ends without
            // entering the foreground and without rethrowing.
            val types = arrayOf(
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
            for (t in types) {
                try {
                    startForeground(NOTIFICATION_ID, notification, t)
                    return
                } catch (e: SecurityException) {
                    Log.w(TAG, "startForeground(type=$t) 被拒绝：${e.message}")
                } catch (e: Exception) {
                    Log.w(TAG, "startForeground(type=$t) 失败：${e.message}")
                }
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Does nothing if startForegroundCompat has not yet built a notification for this service
     * object.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Keeps the open and Disconnect actions of the foreground notification.
        val notification = (notificationBuilder ?: return).setContentText(text).build()
        nm.notify(NOTIFICATION_ID, notification)
    }

    /**
     * setPackage limits delivery to this app's receivers. The instance number lets a receiver tell
     * a late broadcast from attempt #1 apart from one from attempt #2.
     */
    private fun broadcast(state: String, message: String? = null) {
        val intent = Intent(ACTION_STATE_CHANGED)
            .setPackage(packageName)
            .putExtra(EXTRA_STATE, state)
            .putExtra(EXTRA_INSTANCE, instanceId)
        if (message != null) intent.putExtra(EXTRA_MESSAGE, message)
        sendBroadcast(intent)
    }
}
