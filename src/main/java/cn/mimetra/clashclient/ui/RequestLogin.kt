/*
 * Sends an email and password login to the controller and returns its JSON reply.
 */
package cn.mimetra.clashclient.ui

import org.json.JSONObject

internal fun MainActivity.requestLogin(email: String, password: String): JSONObject =
    controller.login(email, password)
