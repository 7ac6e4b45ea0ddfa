/*
 * Sets up the local log as the application starts, then chains a default uncaught-exception
 * handler that writes each crash to the local log and to the pending error records before handing
 * it to the handler that was installed earlier.
 */
package cn.mimetra.clashclient

import android.app.Application
import cn.mimetra.clashclient.core.ErrorLogService
import cn.mimetra.clashclient.core.LocalLog

/**
 * 应用入口：安装本地日志与全局崩溃监听。
 */
class CncpApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 最先初始化本地日志，后续步骤都可以写日志。
        LocalLog.installEarly(this)
        LocalLog.setAuthorized(this, true)
        LocalLog.write("app", "Application.onCreate 完成")
        installCrashHandler()
        LocalLog.isEnabled()
    }

    private fun installCrashHandler() {
        // Captured before the replacement so the new handler can still pass crashes on to it; when
        // it is null, nothing is passed on after logging.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { LocalLog.appendCrash(thread, throwable) }
            // 同时记入待上报错误，下次启动时上报面板。
            runCatching { ErrorLogService(this).record("crash", "线程 ${thread.name}", throwable) }
            // 交给原默认处理器，系统层面的崩溃弹窗和进程终止照常。
            previous?.uncaughtException(thread, throwable)
        }
    }
}
