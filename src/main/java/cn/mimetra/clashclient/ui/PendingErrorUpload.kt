package cn.mimetra.clashclient.ui

/**
 * Exceptions from the upload are not caught here and reach the caller.
 */
internal suspend fun MainActivity.uploadStartupErrors(): Boolean =
    controller.uploadPendingErrors(errorLog, "startup")
