/*
 * Holds process-wide libbox state. This covers a one-time setup that chooses directories and
 * logging options, the recorded core version, and thin helpers. The helpers validate a config,
 * start a command server with this package's handler and platform bridge, and start or reload the
 * service. startService works on a server obtained from start.
 */
package cn.mimetra.clashclient.core

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions

object CoreRuntime {
    private const val TAG = "CoreRuntime"

    /**
     * Read without locking, while setupOnce itself is synchronized, so two callers cannot both run
     * setup.
     */
    @Volatile
    private var setupDone = false

    /**
     * Stays "unknown" until setup completes, and also when the version query throws.
     */
    @Volatile
    var version: String = "unknown"
        private set

    /** 幂等的 libbox 全局初始化。 */
    @Synchronized
    @Throws(Exception::class)
    fun setupOnce(context: Context, appVersion: String, verboseLog: Boolean = false) {
        if (setupDone) return
        val options = SetupOptions()
        // 目录必须可写：内部优先，仅内部目录不可用才退外部。
        val workingPath = ensureWorkingPath(context)
        // The base and temp paths are always the internal files and cache dirs; only the working
        // path can move to external storage.
        options.basePath = context.filesDir.absolutePath
        options.workingPath = workingPath
        options.tempPath = context.cacheDir.absolutePath
        options.fixAndroidStack = true
        // Debug output depends on the flags at setup time. Because setup runs once, later changes
        // to the local log setting are not applied.
        options.debug = verboseLog || LocalLog.isEnabled()
        options.logMaxLines = 300
        options.appVersion = appVersion
        options.crashReportSource = ""
        options.oomKillerEnabled = false
        options.powerReportEnabled = false
        Libbox.setup(options)
        // Set only after Libbox.setup returns, so a setup that throws leaves this false and the
        // next call retries.
        setupDone = true
        // 取不到版本就给 "unknown"，不因它中断初始化。
        version = runCatching { Libbox.version() }.getOrDefault("unknown")
        Log.i(TAG, "libbox 初始化完成，版本 $version")
        LocalLog.write("内核", "工作目录=$workingPath 临时目录=${context.cacheDir.absolutePath}")
    }

    /** 优先内部目录；内部不可用时退回外部目录。 */
    private fun ensureWorkingPath(context: Context): String {
        val external = runCatching { context.getExternalFilesDir(null) }.getOrNull()
        val internal = context.filesDir
        val path = chooseWorkingPath(external, internal)
        // File equality compares paths. The fallback where neither dir was usable also returns
        // internal, so it is logged here as internal.
        if (path == context.filesDir) {
            Log.i(TAG, "内核工作目录（内部）：${path.absolutePath}")
        } else {
            Log.w(TAG, "内部目录不可用，退回外部目录：${path.absolutePath}（外部候选=${external?.absolutePath}）")
        }
        return path.absolutePath
    }

    @Throws(Exception::class)
    fun checkConfig(content: String) = Libbox.checkConfig(content)

    /** 启动命令服务端。 */
    @Throws(Exception::class)
    fun start(
        platform: CorePlatformInterface,
        diagnosticLog: Boolean = false,
        onStopRequested: () -> Unit,
    ): CommandServer {
        // The handler's stop callback is the caller's onStopRequested. Exceptions from starting
        // the server propagate to the caller.
        val server = CommandServer(CoreCommandHandler(onStopRequested, diagnosticLog), platform)
        server.start()
        return server
    }

    /**
     * 用已启动的命令服务端拉起或重载内核服务。
     * OverrideOptions 显式关闭自动重定向，不限定包含/排除的应用。
     */
    @Throws(Exception::class)
    fun startService(server: CommandServer, configContent: String) {
        // Null include and exclude lists leave per-app filtering unset. The same call both starts
        // and reloads the service.
        val options = OverrideOptions().also {
            it.autoRedirect = false
            it.includePackage = null
            it.excludePackage = null
        }
        server.startOrReloadService(configContent, options)
    }
}
