/*
 * Reads device status from the controller, returning "unknown" if the read throws.
 */
package cn.mimetra.clashclient.ui

internal suspend fun MainActivity.fetchDeviceStatus(): String =
    runCatching { controller.readDeviceStatus() }.getOrDefault("unknown")
