/*
 * Returns the controller's integer reply to an email code request for this address.
 */
package cn.mimetra.clashclient.ui

internal fun MainActivity.requestEmailCodeSeconds(email: String): Int =
    controller.requestEmailCode(email)
