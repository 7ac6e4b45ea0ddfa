package cn.mimetra.clashclient.ui

/**
 * Exceptions from the upload are not caught here and reach the caller.
 * 面板接受后清掉待上报记录，下次启动不再重复上报。
 */
internal suspend fun MainActivity.uploadStartupErrors(): Boolean =
    controller.uploadPendingErrors(errorLog, "startup").also { if (it) errorLog.clear() }
