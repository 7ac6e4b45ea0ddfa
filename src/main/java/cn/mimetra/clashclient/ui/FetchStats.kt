/*
 * Returns the controller's stats JSON with no error handling of its own.
 */
package cn.mimetra.clashclient.ui

import org.json.JSONObject

internal fun MainActivity.fetchStats(): JSONObject = controller.getStats()
