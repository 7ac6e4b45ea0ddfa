/*
 * Passes email and password to the controller's login and returns its JSON reply.
 */
package cn.mimetra.clashclient.ui

import org.json.JSONObject

internal suspend fun MainActivity.autoLoginRequest(email: String, password: String): JSONObject =
    controller.login(email, password)
