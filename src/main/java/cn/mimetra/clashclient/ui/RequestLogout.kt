/*
 * Wraps the controller's logout so that anything it throws comes back as a failed Result instead.
 */
package cn.mimetra.clashclient.ui

internal fun MainActivity.requestLogout(): Result<Unit> = runCatching {
    controller.logout()
}
